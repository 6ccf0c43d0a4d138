/*
 * Gathers UI and validation helpers: showing and hiding the keyboard, toasts, opening the terms
 * page in another app, email and mobile checks, and analytics calls that only write to the log.
 * The constructor is private, so instance helpers are reached through AppUtils.instance, while
 * hideKeyboard and trackRegistration sit on the companion.
 */
package com.selrezo.packersmovers.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import com.selrezo.packersmovers.AppController

class AppUtils private constructor() {

    /**
     * Uses an implicit request, so the system may decline to show the keyboard.
     */
    fun showKeyboard(context: Context, view: View?) {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    fun sendAnalyticsEvent(category: String, action: String) {
        Log.i(ANALYTICS, "$category: $action")
    }

    fun showToast(msg: String, context: Context, duration: Int) {
        Toast.makeText(context, msg, duration).show()
    }

    /**
     * Shows a long toast at the top of the screen, yOffset pixels down; msg may be null.
     */
    fun showErrorToast(msg: String?, context: Context, yOffset: Int) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).apply { setGravity(Gravity.TOP, 0, yOffset) }.show()
    }

    /**
     * Opens the page at [AppController.termsUrl]
     */
    fun openWebView(activity: Activity, type: Int, title: String) {
        // Whichever app handles VIEW intents for that URL opens it.
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(AppController.instance.termsUrl)))
    }

    fun isValidEmail(email: String) = Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()

    /**
     * @return true for a 10 digit Indian mobile number
     */
    fun isValidMobile(phone: String) = phone.trim().matches("[6-9][0-9]{9}".toRegex())

    /**
     * Stand-in for the analytics service, which the app has no connection to here: events go to the log.
     */
    class Analytics {
        fun sendEvent(whatsappOptIn: Boolean, event: String) {
            Log.i(ANALYTICS, "$event whatsappOptIn=$whatsappOptIn")
        }
    }

    companion object {
        private const val ANALYTICS = "Analytics"
        val instance = AppUtils()
        val analytics = Analytics()

        fun hideKeyboard(activity: Activity) {
            // With no focused view there is no window token to pass, so the method returns early.
            val view = activity.currentFocus ?: return
            (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
        }

        fun trackRegistration(method: String) {
            Log.i(ANALYTICS, "registration: $method")
        }
    }
}
