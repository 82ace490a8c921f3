/*
 * Stand-in for the maker's age-gate library: keeps the birth year and month and the agreements
 * for each EULA version in preferences, and asks for them in plain dialogs.
 */
package jp.co.obraria.android.minors;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

public class MinorsDialogManager {
    private static final String PREF_NAME = "minors";
    private static final String KEY_YEAR = "birthYear";
    private static final String KEY_MONTH = "birthMonth";
    private static final String KEY_AGREEMENT = "agreement.";
    private static final String KEY_MINOR_AGREED = "minorAgreed.";
    private static final int ADULT_AGE = 18;

    private final Context mContext;
    private final FragmentManager mFragmentManager;
    private int mEulaVersion;
    private MinorsDialogListener.OnAgreeListener mOnAgreeListener;
    private MinorsDialogListener.OnDeclineListener mOnDeclineListener;
    private MinorsDialogListener.OnCancelListener mOnCancelListener;
    private MinorsDialogListener.OnDismissListener mOnDismissListener;

    public MinorsDialogManager(Context context, int eulaVersion, FragmentManager fragmentManager) {
        mContext = context;
        mEulaVersion = eulaVersion;
        mFragmentManager = fragmentManager;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void setEulaVer(int eulaVersion) {
        mEulaVersion = eulaVersion;
    }

    public boolean isAgeRegist() {
        return prefs(mContext).contains(KEY_YEAR);
    }

    public int getBirthYear() {
        return prefs(mContext).getInt(KEY_YEAR, 0);
    }

    /** 1 to 12. */
    public int getBirthMonth() {
        return prefs(mContext).getInt(KEY_MONTH, 0);
    }

    /**
     * Under 18 on the given date, counting the birthday as reached from the birth month on.
     * False while no birth date is stored.
     */
    public boolean isMinor(Context context, Calendar date) {
        SharedPreferences pref = prefs(context);
        if (!pref.contains(KEY_YEAR)) {
            return false;
        }
        int age = date.get(Calendar.YEAR) - pref.getInt(KEY_YEAR, 0);
        if (date.get(Calendar.MONTH) + 1 < pref.getInt(KEY_MONTH, 1)) {
            age--;
        }
        return age < ADULT_AGE;
    }

    /** The birth date was given for the current EULA version. */
    public boolean isAgreement() {
        return prefs(mContext).getBoolean(KEY_AGREEMENT + mEulaVersion, false);
    }

    /** A minor consented for the current EULA version. */
    public boolean isMinorAgreed() {
        return prefs(mContext).getBoolean(KEY_MINOR_AGREED + mEulaVersion, false);
    }

    public void setOnAgreeListener(MinorsDialogListener.OnAgreeListener listener) {
        mOnAgreeListener = listener;
    }

    public void setOnDeclineListener(MinorsDialogListener.OnDeclineListener listener) {
        mOnDeclineListener = listener;
    }

    public void setOnCancelListener(MinorsDialogListener.OnCancelListener listener) {
        mOnCancelListener = listener;
    }

    public void setOnDismissListener(MinorsDialogListener.OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    /**
     * Asks the birth date when none is stored, else asks a minor who has not agreed for consent.
     */
    public void show() {
        if (!isAgeRegist()) {
            BirthDialog dialog = new BirthDialog();
            dialog.mManager = this;
            dialog.show(mFragmentManager, "minors.birth");
        } else if (isMinor(mContext, Calendar.getInstance()) && !isMinorAgreed()) {
            ConsentDialog dialog = new ConsentDialog();
            dialog.mManager = this;
            dialog.show(mFragmentManager, "minors.consent");
        }
    }

    void register(int year, int month) {
        prefs(mContext).edit().putInt(KEY_YEAR, year).putInt(KEY_MONTH, month)
                .putBoolean(KEY_AGREEMENT + mEulaVersion, true).commit();
        if (isMinor(mContext, Calendar.getInstance())) {
            show();
        } else if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss();
        }
    }

    void cancel() {
        if (mOnCancelListener != null) {
            mOnCancelListener.onCancel();
        }
    }

    void agree() {
        prefs(mContext).edit().putBoolean(KEY_MINOR_AGREED + mEulaVersion, true).commit();
        if (mOnAgreeListener != null) {
            mOnAgreeListener.onAgree();
        }
    }

    void decline() {
        if (mOnDeclineListener != null) {
            mOnDeclineListener.onDecline();
        }
    }

    void dismiss() {
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss();
        }
    }

    /** Birth year and month, with OK and Cancel. Back counts as Cancel. */
    public static class BirthDialog extends DialogFragment {
        MinorsDialogManager mManager;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int thisYear = Calendar.getInstance().get(Calendar.YEAR);
            final NumberPicker year = new NumberPicker(getActivity());
            year.setTag("year");
            year.setMinValue(thisYear - 120);
            year.setMaxValue(thisYear);
            year.setValue(thisYear);
            final NumberPicker month = new NumberPicker(getActivity());
            month.setTag("month");
            month.setMinValue(1);
            month.setMaxValue(12);
            LinearLayout layout = new LinearLayout(getActivity());
            layout.addView(year);
            layout.addView(month);
            return new AlertDialog.Builder(getActivity())
                    .setTitle("Year and month of birth")
                    .setView(layout)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mManager.register(year.getValue(), month.getValue());
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mManager.cancel();
                        }
                    })
                    .create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            mManager.cancel();
        }
    }

    /** A minor's consent, with Agree and Decline. Closing it otherwise fires onDismiss. */
    public static class ConsentDialog extends DialogFragment {
        MinorsDialogManager mManager;
        private boolean mAnswered;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle("Under 18")
                    .setMessage("A parent or guardian must agree to your use of this app and its purchases.")
                    .setPositiveButton("Agree", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mAnswered = true;
                            mManager.agree();
                        }
                    })
                    .setNegativeButton("Decline", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mAnswered = true;
                            mManager.decline();
                        }
                    })
                    .create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            if (!mAnswered) {
                mAnswered = true;
                mManager.dismiss();
            }
        }
    }
}
