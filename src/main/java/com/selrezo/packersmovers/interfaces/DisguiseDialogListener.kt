/*
 * Callbacks a caller implements to react to three dialog buttons.
 */
package com.selrezo.packersmovers.interfaces

interface DisguiseDialogListener {
    fun onCloseButtonClicked()
    fun onLoginButtonClicked()
    fun onCancelButtonClicked()
}
