/*
 * Stand-in for the maker's age-gate library: the callbacks MinorsDialogManager fires.
 */
package jp.co.obraria.android.minors;

public interface MinorsDialogListener {
    /** A minor gave consent. */
    interface OnAgreeListener {
        void onAgree();
    }

    /** A minor refused consent. */
    interface OnDeclineListener {
        void onDecline();
    }

    /** The birth date was not given. */
    interface OnCancelListener {
        void onCancel();
    }

    /** An adult registered, or a minor closed the consent dialog without answering. */
    interface OnDismissListener {
        void onDismiss();
    }
}
