/*
 * Holds one constant: the package-scoped C2D_MESSAGE permission name string.
 */
package jp.co.obraria.appli.android.als;

public final class Manifest 
{
    public static final class permission 
    {
        public static final String C2D_MESSAGE = "jp.co.obraria.appli.android.als.en.permission.C2D_MESSAGE";
    }
}
