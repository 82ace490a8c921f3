package jp.co.obraria.app.android.lib.iab.v3;

public final class R
{
    private R()
    {
    }
}
