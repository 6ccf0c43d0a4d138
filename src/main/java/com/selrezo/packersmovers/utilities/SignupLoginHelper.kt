/*
 * Sends the sign-up screen's account requests to the server as JSON POSTs on one background worker
 * and hands each answer back on the main thread. Each of the six request methods goes through
 * post, which sends HTTP 200 to the method's success branch, 403 to its refusal branch, and any
 * other code or any network or parse failure to onError. A successful signIn, signUp or verifyOtp
 * stores the session token, and updatePhoneNumber sends that token, so an email OTP check has to
 * succeed before a phone update. A successful phone OTP request registers an SMS receiver that
 * looks for a six-digit code and reports it through onOtpReceived. clearSession unregisters that
 * receiver; the receiver calls it when a code arrives, and signIn calls it after a successful
 * sign-in.
 */
package com.selrezo.packersmovers.utilities

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.provider.Telephony
import com.selrezo.packersmovers.R
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Talks to the account server for the sign-up screen: JSON over HTTP, off the main thread.
 * Every answer reaches [callback] on the main thread, after [SignupLoginCallback.hideLoader].
 * The server's address is the setting "account_server", by default R.string.account_server.
 */
class SignupLoginHelper(private val activity: Activity, private val callback: SignupLoginCallback) {
    /**
     * With no core threads, at most one thread and an unbounded queue, requests run one at a time
     * in the order they were posted, so a later request never overtakes an earlier one.
     */
    private val executor = ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, LinkedBlockingQueue()) // one worker, ended when idle
    private val server = activity.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .getString("account_server", activity.getString(R.string.account_server))
    /**
     * Null until signIn, signUp or verifyOtp succeeds; updatePhoneNumber sends whatever value is
     * held.
     */
    private var token: String? = null
    /**
     * Keeps registerReceiver and unregisterReceiver paired. Android throws when a receiver that is
     * not registered is unregistered, and a second registration must not happen before the first
     * is released.
     */
    private var otpPending = false

    /**
     * Reads the OTP from the SMS while a phone OTP is pending
     */
    private val smsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A long SMS can arrive as several messages, so their bodies are joined with no
            // separator to rebuild the full text before searching it.
            val text = Telephony.Sms.Intents.getMessagesFromIntent(intent).joinToString("") { it.messageBody }
            // Takes the first run of exactly six digits standing on its own. For example, "482913
            // is your OTP" gives "482913", while a seven-digit run does not match. A message with
            // no such run returns here and leaves the receiver registered, waiting for the next
            // SMS.
            val otp = Regex("\\b\\d{6}\\b").find(text)?.value ?: return
            // Unregisters before reporting, so a second copy of the SMS cannot deliver the code
            // again.
            clearSession()
            // This path has no answer from post to hide the loader, so it is hidden here before
            // the code is handed over.
            callback.hideLoader()
            callback.onOtpReceived(otp)
        }
    }

    /**
     * When the server answers 200, its "exists" flag becomes onPhoneSubmitted's isSignIn: true for
     * a number that already has an account. On a 403, the server's message is passed on, or null
     * when the answer has none.
     */
    fun sendPhoneVerification(phone: String, whatsapp: Boolean, from: String) =
            post("phone-verification", JSONObject().put("phone", phone).put("whatsapp", whatsapp).put("from", from)) { ok, answer ->
                if (ok) callback.onPhoneSubmitted(answer.getBoolean("exists")) else callback.onError(answer.optString("message", null))
            }

    /**
     * Sends a 6 digit OTP to [phone], or else a 4 digit one to [email]
     */
    fun sendOtp(phone: String?, email: String?) =
            post("otp", JSONObject().put("phone", phone).put("email", email)) { ok, answer ->
                if (!ok) callback.onError(answer.optString("message", null))
                else if (phone == null) callback.onEmailOtpSent()
                else {
                    // Registers only on the first success, so asking for the OTP again while one
                    // is pending still leaves exactly one registration for clearSession to undo.
                    if (!otpPending) activity.registerReceiver(smsReceiver, IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION))
                    otpPending = true
                    callback.onAutoLoginAttempt()
                }
            }

    /**
     * Drops the pending OTP session: the OTP SMS is no longer read
     */
    fun clearSession() {
        // Skips the unregister when nothing is registered, so it is harmless to call after a
        // sign-in or when no OTP was requested.
        if (otpPending) activity.unregisterReceiver(smsReceiver)
        otpPending = false
    }

    /**
     * Only one credential is sent. With isOtp true the body is {"phone":..,"otp":otp}; with false
     * the "password" key carries the password instead, and the other argument is ignored.
     */
    fun signIn(phone: String, otp: String, password: String, isOtp: Boolean) =
            post("sign-in", JSONObject().put("phone", phone).put(if (isOtp) "otp" else "password", if (isOtp) otp else password)) { ok, answer ->
                if (ok) {
                    token = answer.getString("token")
                    clearSession()
                    // optBoolean gives false when the key is absent, so only an explicit true in
                    // the answer shows the dialog.
                    if (answer.optBoolean("disguise")) callback.showDisguiseDialog() else callback.onSignInSuccessful()
                } else callback.onSignInFailed(answer.optString("message"))
            }

    fun signUp(name: String, email: String, phone: String, whatsapp: Boolean, from: String) =
            post("sign-up", JSONObject().put("name", name).put("email", email).put("phone", phone).put("whatsapp", whatsapp).put("from", from)) { ok, answer ->
                if (ok) {
                    // On a 403 the server's message is treated as an email already in use, and the
                    // message is passed to onEmailConflict.
                    token = answer.getString("token")
                    callback.onSignUpSuccess()
                } else callback.onEmailConflict(answer.optString("message"))
            }

    /**
     * Signs in to the email's account with the email OTP
     */
    fun verifyOtp(phone: String, email: String, otp: String) =
            post("verify-otp", JSONObject().put("email", email).put("otp", otp)) { ok, answer ->
                if (ok) {
                    // The server answers with the phone number of the email's account. If it
                    // differs from the number being signed up, the screen is told which number the
                    // account has; if it matches, onSignInResult(false) reports that no phone
                    // change was made.
                    token = answer.getString("token")
                    val existingPhone = answer.getString("phone")
                    if (existingPhone != phone) callback.onPhoneConflict(existingPhone) else callback.onSignInResult(false)
                } else callback.onOtpError(answer.optString("message"))
            }

    /**
     * Moves the signed in account to [phone], verified by the OTP sent to it
     */
    fun updatePhoneNumber(phone: String, otp: String) =
            post("update-phone", JSONObject().put("token", token).put("phone", phone).put("otp", otp)) { ok, answer ->
                if (ok) callback.onSignInResult(true) else callback.onOtpError(answer.optString("message"))
            }

    /**
     * Posts [body] to the server; [onAnswer] gets true for an answer, false for a refusal (403).
     * Anything else, or no readable answer, is an error.
     */
    private fun post(path: String, body: JSONObject, onAnswer: (Boolean, JSONObject) -> Unit) {
        // Everything up to runOnUiThread runs on the worker thread, so network I/O stays off the
        // main thread.
        executor.execute {
            var code: Int
            // Starts as an empty object so that, after a failure, optString finds no "message" key
            // and gives its default.
            var answer = JSONObject()
            try {
                val connection = URL("$server$path").openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
                // Waits here until the response status arrives.
                code = connection.responseCode
                // HttpURLConnection refuses inputStream for statuses of 400 and above, so refusals
                // and errors are read from errorStream, where the server's JSON message is found.
                val stream = if (code < 400) connection.inputStream else connection.errorStream
                // A body that is not valid JSON throws here, so answer keeps its empty value and
                // the catch resets code.
                answer = JSONObject(stream.bufferedReader().use { it.readText() })
            } catch (e: Exception) {
                // Zero is neither 200 nor 403, so a network failure or an unreadable body ends in
                // onError with a null message. A 200 whose body is cut off mid-JSON therefore goes
                // to onError, not to the success branch.
                code = 0
                ErrorLogger.logException(e)
            }
            activity.runOnUiThread {
                callback.hideLoader()
                // Only 200 and 403 reach the request's own branch. Any other status, such as a 400
                // carrying a message, goes to onError with that message.
                if (code == 200 || code == 403) onAnswer(code == 200, answer)
                else callback.onError(answer.optString("message", null))
            }
        }
    }

    /**
     * Implemented by the sign-up screen. The helper calls these methods only from runOnUiThread or
     * from the SMS receiver, which Android runs on the main thread.
     */
    interface SignupLoginCallback {
        fun showLoader(message: String, cancelable: Boolean = false)
        fun hideLoader()
        fun onError(errMsg: String?)
        /**
         * True when the server already has an account for the number.
         */
        fun onPhoneSubmitted(isSignIn: Boolean)
        fun onAutoLoginAttempt()
        fun onOtpReceived(otp: String)
        fun onEmailOtpSent()
        fun onSignInSuccessful()
        fun showDisguiseDialog()
        fun onSignInFailed(errorMessage: String?)
        fun onSignUpSuccess()
        fun onEmailConflict(errorMessage: String)
        fun onOtpError(errorMessage: String?)
        fun onPhoneConflict(existingPhone: String)
        /**
         * True after updatePhoneNumber succeeds; false when verifyOtp finds the account already
         * uses the entered phone.
         */
        fun onSignInResult(isPhoneUpdated: Boolean)
    }
}
