package jp.co.obraria.appli.android.lsnemp3voiceplayer;

/**
 * A voice could not be prepared.
 */
public class ProcessFailureException extends Exception {
}
