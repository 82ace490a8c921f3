/*
 * Builds a simple alert dialog with a fixed message and two buttons whose click handlers do
 * nothing, so either button only dismisses the dialog.
 */
package jp.co.obraria.googlebilling_android

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle

import androidx.fragment.app.DialogFragment

class CustomDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws IllegalStateException when the fragment has no activity, since the builder needs
        // one.
        return this.activity?.let {
            val builder = AlertDialog.Builder(it)
            builder.setMessage(R.string.sample_alert_message)
                .setPositiveButton(R.string.sample_alert_button1, DialogInterface.OnClickListener { _, _ -> })
                .setNegativeButton(R.string.sample_alert_button2, DialogInterface.OnClickListener { _, _ -> })
            //ボタンは自由に変更する。
            builder.create()
        } ?:throw IllegalStateException("Activity cannot be null")
    }

}
