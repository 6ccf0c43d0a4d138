/*
 * Builds an alert dialog with one message and three buttons, each forwarding its click to the
 * listener given through setListener.
 */
package com.selrezo.packersmovers.ui.fragment

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.selrezo.packersmovers.R
import com.selrezo.packersmovers.interfaces.DisguiseDialogListener

/**
 * Asks what to do when the server answers a sign-in with the disguise answer.
 */
class DisguiseDialogFragment : DialogFragment() {
    /**
     * Kept only in this field, so a fragment the framework recreates has no listener until
     * setListener is called again, and its clicks do nothing.
     */
    private var listener: DisguiseDialogListener? = null

    fun setListener(listener: DisguiseDialogListener) {
        this.listener = listener
    }

    /**
     * Neutral is Close, positive is Log in and negative is Cancel; a click on any of them also
     * dismisses the dialog.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
            AlertDialog.Builder(requireContext())
                    .setMessage(R.string.disguise_message)
                    .setNeutralButton(R.string.close) { _, _ -> listener?.onCloseButtonClicked() }
                    .setPositiveButton(R.string.log_in) { _, _ -> listener?.onLoginButtonClicked() }
                    .setNegativeButton(R.string.cancel) { _, _ -> listener?.onCancelButtonClicked() }
                    .create()
}
