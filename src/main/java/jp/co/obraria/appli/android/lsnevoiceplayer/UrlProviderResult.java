package jp.co.obraria.appli.android.lsnevoiceplayer;

/**
 * Filled in by IUrlProvider: true when the URL query succeeded.
 */
public class UrlProviderResult {
	public boolean isSuccess = false;
}
