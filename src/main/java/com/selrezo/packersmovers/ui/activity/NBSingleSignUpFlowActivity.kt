/*
 * Runs a single-screen, phone-first sign-in and sign-up flow. The user submits a phone number, and
 * the submit button's handler then routes to one of several steps depending on four boolean flags:
 * phone verification, sign-in by OTP or password, new-account creation, email OTP verification or
 * a phone number update. All server work goes through SignupLoginHelper, which answers through the
 * SignupLoginCallback methods implemented here. Those callbacks set the flags and switch which
 * view groups are visible, so each step's layout is spread across many visibility calls. A
 * NetworkStateReceiver, registered in onCreate and unregistered in onDestroy, shows or removes an
 * offline banner. Listeners must be attached before the intent prefill runs, because filling the
 * phone field can submit it automatically.
 */
package com.selrezo.packersmovers.ui.activity

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.CountDownTimer
import android.text.InputFilter
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat

import com.bumptech.glide.Glide
import com.selrezo.packersmovers.AppController
import com.selrezo.packersmovers.AppFlavour
import com.selrezo.packersmovers.R
import com.selrezo.packersmovers.interfaces.DisguiseDialogListener
import com.selrezo.packersmovers.model.PropertyItem
import com.selrezo.packersmovers.reciever.NetworkStateReceiver
import com.selrezo.packersmovers.ui.fragment.DisguiseDialogFragment
import com.selrezo.packersmovers.utilities.AppUtils
import com.selrezo.packersmovers.utilities.ErrorLogger
import com.selrezo.packersmovers.utilities.LoginSingupEnums
import com.selrezo.packersmovers.utilities.SignupLoginHelper
import com.selrezo.packersmovers.utilities.addCheckedListener
import com.selrezo.packersmovers.utilities.afterTextChanged

import kotlinx.android.synthetic.main.activity_nbsingle_sign_up_flow.*

class NBSingleSignUpFlowActivity : AppCompatActivity(),
        SignupLoginHelper.SignupLoginCallback, NetworkStateReceiver.NetworkStateListener, TextView.OnEditorActionListener {
    // Offline banner, built once in initNetworkReceiver and added to or removed from
    // cl_signup_main by the network callbacks. It is lateinit, so those callbacks need
    // initNetworkReceiver to have succeeded first.
    private lateinit var rlToastLayout: RelativeLayout
    private lateinit var networkStateReceiver: NetworkStateReceiver
    private val TAG = NBSingleSignUpFlowActivity::class.java.simpleName
    private lateinit var loader: ProgressDialog
    // Created lazily by startResendTimer and reused after that. It stays null until the first
    // countdown is started.
    private var resendTimer: CountDownTimer? = null
    // False while the phone entry step is shown. Once true, the submit button routes to sign-in or
    // sign-up instead of phone verification. resetToPhoneEntry sets it back to false.
    private var phoneSubmitted = false

    // Set by onPhoneConflict. While it is true, onBackPressed ignores the back key for every
    // caller except HOOD_SELLER.
    private var conflictShown = false

    // Number already linked to the account. It is kept so the go-back link in switchToPhoneUpdate
    // can redraw the conflict choices with it.
    private var existingPhone = ""
    // name and email are assigned only from the intent for POST_YOUR_PROPERTY, or on a sign-up
    // submit. onPhoneConflict and onEmailConflict read email, and reading it before assignment
    // throws, which their try blocks catch.
    private lateinit var name: String
    private lateinit var email: String

    // After phoneSubmitted, these three flags choose the submit branch. signInMode is checked
    // first, then phoneUpdateFlow, then emailOtpFlow; with none set, plain sign-up runs.
    private var signInMode = false
    private var emailOtpFlow = false
    private var phoneUpdateFlow = false
    // Follows the opt-in switch. It is sent with phone verification and sign-up, and passed to the
    // login and sign-up analytics events.
    private var whatsappOptIn = true
    private lateinit var signupLoginHelper: SignupLoginHelper
    /**
     * Phone number with country code prepended
     */
    private lateinit var phoneWithCountryCode: String

    // A single dialog instance per activity. showDisguiseDialog checks isAdded so repeated
    // callbacks do not show it twice.
    private val disguiseDialog = DisguiseDialogFragment()
    private var propertyItem: PropertyItem? = null
    // Describes the calling page. Its from tag is appended to analytics events, and its texts,
    // image and call-to-action drive applyUiConfig. It stays DEFAULT when the intent has no
    // NBLoginSignupEnum extra.
    private var loginSignupEnums: LoginSingupEnums = LoginSingupEnums.DEFAULT
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_nbsingle_sign_up_flow)
            // The loader and the helper are created before anything else. The prefill below can
            // fire the phone watcher, submit the number and reach showLoader and the helper.
            loader = ProgressDialog(this)
            signupLoginHelper = SignupLoginHelper(this, this)
            // takeIf yields null when the extra is absent, so the default enum is kept. An extra
            // of another type fails the cast, and the catch below logs it.
            intent?.takeIf { it.hasExtra("NBLoginSignupEnum") }?.let {
                loginSignupEnums = it.getSerializableExtra("NBLoginSignupEnum") as LoginSingupEnums
            }

            if (intent != null && intent.hasExtra("propertyItem")) {
                propertyItem = intent.getSerializableExtra("propertyItem") as PropertyItem
            }
            ErrorLogger.logDebug(TAG, "loginSignupEnums $loginSignupEnums")
            // Opening event, e.g. UserDetailsPopup-<from>, under the ContactOwner category that
            // trackEvent uses by default.
            trackEvent("UserDetailsPopup-${loginSignupEnums.from}")
            applyUiConfig()
            setupTermsText()
            // Listeners are attached before the prefill below. Setting the phone text fires the
            // phone watcher, which can submit a complete number on its own.
            setupListeners()
            initNetworkReceiver()

            // The HOOD_SELLER caller gets no close icon. For that caller, onBackPressed also
            // closes the whole task.
            if (loginSignupEnums.from == LoginSingupEnums.HOOD_SELLER.from) iv_signup_close?.visibility = View.INVISIBLE
            if (loginSignupEnums.from == LoginSingupEnums.POST_YOUR_PROPERTY.from) {
                // Prefills the form from the posting page. countryCode defaults to 91 when absent.
                // name and email must be present, or the !! throws and the rest of this branch and
                // the signUpFrom assignment are skipped by the catch.
                val phone = intent.getStringExtra("phone")
                val countryCode = intent.getIntExtra("countryCode", 91)
                name = intent.getStringExtra("name")!!
                email = intent.getStringExtra("email")!!
                whatsappOptIn = intent.getBooleanExtra("isWhatsappChecked", true)
                et_signup_name?.setText(name)
                et_signup_email?.setText(email)
                sw_signup_whatsapp?.isChecked = whatsappOptIn
                // Same format the submit button builds: the code with a plus, a space, then the
                // number. For example, code 91 and phone 1234567890 give "+91 1234567890".
                phoneWithCountryCode = "+$countryCode $phone"
                // The country is set before the phone text, so the watcher's India check and the
                // length filter see the prefilled country when setText fires. A 10-digit number
                // with code 91 then submits itself.
                ccp_signup?.setCountryForPhoneCode(countryCode)
                et_signup_phone?.setText(phone)
            } else et_signup_phone?.post { focusPhoneField() }
            // Published on the app controller while this screen lives. onDestroy resets it to an
            // empty string.
            AppController.instance.signUpFrom = loginSignupEnums.from
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The timer is cancelled outside the try, so it stops even if unregistering fails.
        resendTimer?.cancel()
        try {
            // unregisterReceiver throws if the receiver is not registered, and reading
            // networkStateReceiver throws if initNetworkReceiver failed before assigning it.
            // Either error is logged, and clearSession on the next line then does not run.
            unregisterReceiver(networkStateReceiver)
            signupLoginHelper.clearSession()
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
        AppController.instance.signUpFrom = ""
    }

    // Enabling focus in touch mode lets requestFocus take effect from code. The name and email
    // variants below repeat these steps for their fields. Callers use post so the focus and
    // keyboard request run after the current UI work.
    private fun focusPhoneField() {
        et_signup_phone?.apply {
            isFocusableInTouchMode = true
            requestFocus()
        }
        AppUtils.instance.showKeyboard(this, et_signup_phone)
    }

    private fun focusNameField() {
        et_signup_name?.apply {
            isFocusableInTouchMode = true
            requestFocus()
        }
        AppUtils.instance.showKeyboard(this, et_signup_name)
    }

    private fun focusEmailField() {
        et_signup_email?.apply {
            isFocusableInTouchMode = true
            requestFocus()
        }
        AppUtils.instance.showKeyboard(this, et_signup_email)

    }

    /**
     * For listened keyboard event Done
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Each editor registered in setupListeners routes its Done key to the submit button, so a
        // keyboard submit follows the same flag-driven branches as a tap. Other actions return
        // false and keep the default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            btn_signup?.performClick()
            return true
        }
        return false
    }

    /**
     * Update the UI configuration based on calling page.
     * To change UI add the new enum into LoginSingupEnums class
     */
    fun applyUiConfig() {
        try {
            // All texts come straight from the enum entry. whatsappStr is set as SPANNABLE so any
            // spans it carries are kept.
            tv_signup_heading?.text = loginSignupEnums.heading
            tv_signup_subheading?.text = loginSignupEnums.subHeading
            btn_signup?.text = loginSignupEnums.callToAction
            tv_signup_whatsapp_web?.setText(loginSignupEnums.whatsappStr, TextView.BufferType.SPANNABLE)

            // An imageId of -1 means no bundled drawable, so the URL is loaded with Glide instead.
            // With neither set, the layout's own image stays.
            when {
                loginSignupEnums.imageId != -1 -> iv_signup_pic?.setImageResource(loginSignupEnums.imageId)
                loginSignupEnums.imageUrl != null -> Glide.with(this).load(loginSignupEnums.imageUrl).into(iv_signup_pic)
            }
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    // The category defaults to ContactOwner. Only onSignUpSuccess passes another one, NewUser.
    fun trackEvent(eventAction: String, eventCategory: String = "ContactOwner") {
        AppUtils.instance.sendAnalyticsEvent(eventCategory, eventAction)
    }

    override fun onBackPressed() {
        // The HOOD_SELLER caller has no close icon, so back finishes every activity in the task.
        // For other callers, back works normally unless the conflict choices are showing, in which
        // case it does nothing.
        if (loginSignupEnums.from == LoginSingupEnums.HOOD_SELLER.from) ActivityCompat.finishAffinity(this)
        else if (!conflictShown) super.onBackPressed()
    }


    override fun onSignInSuccessful() {
        try {
            // The event name picks otp or password from the radio selection at the moment of
            // success.
            trackEvent(if (rb_signup_otp.isChecked) "SignIn_success-otp-${loginSignupEnums.from}" else "SignIn_success-password-${loginSignupEnums.from}")
            AppUtils.instance.showToast(getString(R.string.signed_in_successfully), this, Toast.LENGTH_SHORT)
            AppUtils.analytics.sendEvent(whatsappOptIn, "androidApp-Login")
            AppController.instance.onUserLoggedIn()
            // Compares a fixed string with the flavour value. When they are equal, HomeActivity is
            // started. Otherwise the caller gets RESULT_OK with the property item it passed in,
            // which is null if none was given. finish() runs in both cases.
            if ("homeServices" == AppFlavour.HOOD_SELLER.flavours) {
                val intent = Intent(this, HomeActivity::class.java)
                startActivity(intent)
            } else {
                val intent = Intent()
                intent.putExtra("propertyItem", propertyItem)
                setResult(Activity.RESULT_OK, intent)
            }
            finish()
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }

    }

    /**
     *  On phone number exist , then user will show options
     *  1. continue using existing number and log in with email. OR
     *  2. change phone number to existing phone number and log in using OTP
     */
    override fun onPhoneConflict(existingPhone: String) {
        try {
            // An empty existing number leaves the screen unchanged.
            if (existingPhone.isEmpty()) return
            // Hides the phone entry, the opt-in row, the second form section, the submit button,
            // the cancel-update link and the close icon. Only the conflict group's two choices
            // remain.
            tv_signup_label?.text = getString(R.string.phone_verification)
            cl_singup_phone?.visibility = View.GONE
            grp_signup_whatsappView?.visibility = View.GONE
            cl_signup_2?.visibility = View.GONE
            btn_signup?.visibility = View.GONE
            tv_signup_cancelPhoneUpdateAction?.visibility = View.GONE
            iv_signup_close?.visibility = View.GONE
            grp_singup_postConflict?.visibility = View.VISIBLE

            // The qualified this is needed because the parameter shadows the field of the same
            // name.
            conflictShown = true
            this@NBSingleSignUpFlowActivity.existingPhone = existingPhone
            tv_signup_conflictUseExisting?.text = getString(R.string.continue_using_exisingPhone, existingPhone)
            // phoneWithCountryCode is the number the user just submitted. It is offered as the
            // replacement for existingPhone.
            btn_signup_conflictUpdateNumber?.text = getString(R.string.update_myNumberTo, phoneWithCountryCode)
            // The message is parsed by HtmlCompat so the <b> tags render the email and the number
            // in bold.
            val message = "Your account <b>$email</b> is linked with the number <b>${existingPhone}</b>."
            tv_signup_accountLinkedMessage?.text = HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY)
            // Leaves any email OTP step, so resend and submit no longer target the email.
            emailOtpFlow = false
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }

    }

    /**
     * Called once the phone number has been checked.
     * Shows the sign in inputs for a known number, the sign up inputs otherwise.
     */
    override fun onPhoneSubmitted(isSignIn: Boolean) {
        try {
            // From here on, the submit button no longer verifies the phone. isSignIn chooses
            // between the sign-in and sign-up branches.
            phoneSubmitted = true
            signInMode = isSignIn
            if (signInMode) {
                trackEvent("SignIn_Initiated-${loginSignupEnums.from}")
                // Shown with dashes, e.g. "+44 1234567" becomes "+44-1234567". onAutoLoginAttempt
                // reads this text to detect an Indian number.
                tv_signup_phoneEntered?.text = phoneWithCountryCode.replace(" ", "-")
                grp_singup_phoneEntered?.visibility = View.VISIBLE
                grp_signup_enterPhone?.visibility = View.GONE
                rg_signup?.visibility = View.VISIBLE
                et_signup_otp?.visibility = View.VISIBLE

                tv_signup_resendOtp?.visibility = View.VISIBLE
                // OTP is preselected as the sign-in method. If the checked listener fires here, it
                // also hides the password box and requests an OTP for phoneWithCountryCode.
                rb_signup_otp?.isChecked = true
                btn_signup?.text = getString(R.string.continue_txt)
                tv_signup_label?.text = getString(R.string.enter_otp_or_password)
            } else {
                trackEvent("newPhone-${loginSignupEnums.from}")
                tv_signup_phoneEntered?.text = phoneWithCountryCode.replace(" ", "-")
                grp_singup_phoneEntered?.visibility = View.VISIBLE
                grp_signup_enterPhone?.visibility = View.GONE

                grp_signup_newUser?.visibility = View.VISIBLE
                btn_signup?.text = getString(R.string.create_account)
                tv_signup_label?.text = getString(R.string.provide_name_email)
                // Focus goes to the first empty field, name before email. If both are filled,
                // focus is not moved.
                if (et_signup_name?.text.toString().trim().isEmpty()) {
                    et_signup_name?.post { focusNameField() }
                } else if (et_signup_email?.text.toString().trim().isEmpty()) {
                    et_signup_email?.post { focusEmailField() }
                }
            }
        } catch (e: Exception) {
            ErrorLogger.logException(e)

        }

    }

    /**
     * Sets up terms + condition links with clickability
     */
    private fun setupTermsText() {
        val message1 = getString(R.string.tnc1)
        val message2 = getString(R.string.tnc2)
        // Only message2 becomes the link. The span runs from message1.length to the end of the
        // combined string.
        val str = message1 + message2
        val ss = SpannableString(str)
        val clickable = object : ClickableSpan() {
            override fun onClick(vw: View) {
                try {
                    // The event suffix records which step the user was on: First, SignIn or
                    // SignUp.
                    vw.clearFocus()
                    when {
                        !phoneSubmitted -> trackEvent("TnC_First-${loginSignupEnums.from}")
                        signInMode -> trackEvent("TnC_SignIn-${loginSignupEnums.from}")
                        else -> trackEvent("TnC_SignUp-${loginSignupEnums.from}")
                    }
                    // The page address is stored on the app controller, so it must be set before
                    // openWebView is called.
                    AppController.instance.termsUrl = "https://www.signup.example/terms-and-condition?headerFalse=true"
                    AppUtils.instance.openWebView(this@NBSingleSignUpFlowActivity, 0, "")
                } catch (e: Exception) {
                    ErrorLogger.logException(e)
                }

            }
        }
        ss.setSpan(clickable, message1.length, message1.length + message2.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        // LinkMovementMethod is what lets the ClickableSpan receive taps. Without it, the text
        // would not react.
        tv_signup_tnc?.movementMethod = LinkMovementMethod.getInstance()
        tv_signup_tnc?.text = ss

    }

    /**
     * Initiates the NetworkReceiver for connectivity
     */
    private fun initNetworkReceiver() {
        try {
            // Inflated against cl_signup_main only for its layout params and not attached. The
            // network callbacks add and remove it.
            rlToastLayout = layoutInflater.inflate(R.layout.custome_toast, cl_signup_main, false) as RelativeLayout
            // Height and top margin are both 80 raw pixels, not dp.
            val params = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, 80)
            params.topMargin = 80

            rlToastLayout.layoutParams = params
            rlToastLayout.gravity = Gravity.CENTER_HORIZONTAL
            val textToShow = rlToastLayout.findViewById<TextView>(R.id.textToShow)
            textToShow.text = getString(R.string.no_internet_connection)

            networkStateReceiver = NetworkStateReceiver()
            networkStateReceiver.setListener(this)

            // The receiver is given this activity as its NetworkStateListener. showNetworkToast
            // and removeToast below are that interface's methods.
            registerReceiver(networkStateReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    /**
     * On no internet connection available, show the toast layout
     */
    override fun showNetworkToast() {
        // The banner is detached from any current parent first, because addView throws for a view
        // that already has a parent. Repeated offline events therefore do not throw.
        val parent = rlToastLayout.parent
        if (parent is ViewGroup) parent.removeView(rlToastLayout)
        cl_signup_main?.addView(rlToastLayout)
    }

    /**
     * Removes the no internet toast layout
     */
    override fun removeToast() {
        // removeView does nothing when the banner is not a child, so this works while already
        // online.
        cl_signup_main?.removeView(rlToastLayout)
    }

    /**
     * Called once the OTP has been sent; tries auto login for Indian numbers
     */
    override fun onAutoLoginAttempt() {
        // Decides by the displayed number. Text starting with +91 or 91 shows the auto-login
        // loader, starts the resend countdown and toasts that the OTP was sent. Any other number
        // only gets a toast asking for the OTP sent by email. For example, "+91-1234567890" takes
        // the first branch and "+44-1234567" the second.
        val message = when {
            tv_signup_phoneEntered?.text.toString().startsWith("+91") || tv_signup_phoneEntered?.text.toString().startsWith("91") -> {
                showLoader(getString(R.string.trying_to_autologin))
                startResendTimer()
                R.string.otp_has_been_sent_successfully
            }
            else -> R.string.please_enter_otp_sent_on_your_email
        }
        AppUtils.instance.showToast(getString(message), this, Toast.LENGTH_SHORT)
    }

    override fun onOtpError(errorMessage: String?) {
        try {
            // The error replaces the resend link. A null message leaves whatever error text was
            // shown before.
            tv_signup_resendOtp?.visibility = View.GONE
            tv_otp_error?.visibility = View.VISIBLE
            errorMessage?.let {
                tv_otp_error?.text = errorMessage
            }
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }

    }

    override fun onOtpReceived(otp: String) {
        try {
            // Fills the code only when OTP sign-in is selected. The OTP box's watcher may then
            // submit automatically once the length matches.
            if (rb_signup_otp?.isChecked == true) et_signup_otp?.setText(otp)
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    /**
     * Sign IN failed due to some error, then show them
     */
    override fun onSignInFailed(errorMessage: String?) {
        try {
            // The error appears where the chosen method's input is: under the OTP boxes, or on the
            // password field's layout.
            if (rb_signup_otp?.isChecked == true) {
                trackEvent("SignIn_failed-otp-${loginSignupEnums.from}")
                tv_signup_resendOtp?.visibility = View.GONE
                tv_otp_error?.visibility = View.VISIBLE
                errorMessage?.let { tv_otp_error?.text = it }
            } else {
                trackEvent("SignIn_failed-password-${loginSignupEnums.from}")
                til_signup_pwd?.isErrorEnabled = true
                errorMessage?.let { til_signup_pwd?.error = it }
            }
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    override fun showDisguiseDialog() {
        try {
            // The isFinishing and isAdded checks keep the dialog from showing on a closing
            // activity or twice.
            if (!isFinishing && !disguiseDialog.isAdded) {
                // The dialog is not cancelable, so the user must use one of its three listener
                // buttons. Each of them finishes the activity.
                disguiseDialog.isCancelable = false
                disguiseDialog.show(supportFragmentManager, "DISGUISE")
                disguiseDialog.setListener(object : DisguiseDialogListener {
                    override fun onCloseButtonClicked() {
                        finish()
                    }

                    override fun onLoginButtonClicked() {
                        AppUtils.analytics.sendEvent(whatsappOptIn, "androidApp-Login")
                        // Only the login button sets RESULT_OK, and it adds no property item
                        // extra. Close and cancel finish with whatever result was set before,
                        // RESULT_CANCELED by default.
                        setResult(Activity.RESULT_OK)
                        finish()
                    }

                    override fun onCancelButtonClicked() {
                        finish()
                    }
                })
            }
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    /**
     * Validates the Sign In input.
     * Return true if validated perfectly. False otherwise.
     * SignInInput varies based on the password/OTP selection.
     */
    private fun validateSignInInput(): Boolean {
        // When neither method is checked, for example after resetToPhoneEntry clears the group,
        // this returns false without showing any error.
        return when {
            rb_signup_otp?.isChecked == true -> validateOtp(true)
            rb_signup_pwd?.isChecked == true -> {
                // Any non-empty password passes; its content is left to the helper.
                val pwd = et_signup_pwd?.text
                if (pwd!!.isNotEmpty()) {
                    true
                } else {
                    til_signup_pwd?.isErrorEnabled = true
                    til_signup_pwd?.error = getString(R.string.pl_enter_your_password)
                    false
                }
            }
            else -> false
        }
    }

    /**
     * @return true if the name is filled and the email is valid
     */
    private fun validateSignUpInput(): Boolean {
        // Checks stop at the first failure: empty name, then empty email, then email format. Only
        // the name error also moves focus.
        if (et_signup_name?.text.toString().trim().isEmpty()) {
            til_signup_name?.isErrorEnabled = true
            til_signup_name?.error = getString(R.string.pl_enter_your_name)
            et_signup_name?.requestFocus()
        } else if (et_signup_email?.text.toString().trim().isEmpty()) {
            til_signup_email?.isErrorEnabled = true
            til_signup_email?.error = getString(R.string.pl_enter_your_email)
        } else if (!AppUtils.instance.isValidEmail(et_signup_email?.text.toString())) {
            til_signup_email?.isErrorEnabled = true
            til_signup_email?.error = getString(R.string.pl_enter_valid_email)
        } else return true
        return false
    }

    /**
     * Validate the entered OTP
     *
     * @param isSignIn true requires a 6 digit OTP, false at least 4 digits
     * @return true if otp.length is 6(4) else false
     */
    private fun validateOtp(isSignIn: Boolean): Boolean {
        // Traced with isSignIn true: "12345" gives the 6-digit error and "123456" returns true.
        // With false: "123" gives the 4-digit error and "1234" returns true. An empty box gives
        // the plain enter-OTP message in both modes. Sign-in never reaches the 4-digit check,
        // because isSignIn alone returns true there.
        var message: String = if (et_signup_otp?.text == null || et_signup_otp?.text?.length == 0) {
            getString(R.string.please_enter_otp)
        } else if (isSignIn && et_signup_otp.text.length < 6) {
            getString(R.string.please_enter_6digit_otp)
        } else if (isSignIn || et_signup_otp.text.length >= 4) return true else getString(R.string.please_enter_4digit_otp)

        // Every failure reaches here and hides the resend link while the error is shown. The OTP
        // watcher brings the link back on the next edit.
        showOtpError(message)
        return false
    }

    private fun showOtpError(message: String) {
        tv_signup_resendOtp?.visibility = View.GONE
        tv_otp_error?.visibility = View.VISIBLE
        tv_otp_error?.text = message
    }

    /**
     * Validate the given Phone number
     *
     * @return false and shows an error if the number is empty, is not a valid Indian number,
     * contains non digits, starts with 0 or is shorter than 4 digits outside India
     */
    private fun validatePhone(): Boolean {
        // Rules are tried in order. First, empty text fails. Next, code 91 fails if isValidMobile
        // rejects the number. To pass, the number must be digits only, must not start with 0, and
        // must have code 91 or at least 4 digits. Anything else gets the generic message. Example
        // with code 44: "123" fails on length, "0123" fails on the leading 0, and "1234" passes.
        val errMessage: String =
                when {
                    et_signup_phone?.text!!.isEmpty() -> getString(R.string.pl_enter_mobile_number)
                    ccp_signup?.selectedCountryCode.equals("91", true) && !AppUtils.instance.isValidMobile(et_signup_phone?.text.toString()) -> getString(R.string.please_enter_10_digit_mobile_number)
                    et_signup_phone?.text.toString().trim().matches("[0-9]+".toRegex()) && ((ccp_signup?.selectedCountryCode == "91") || et_signup_phone?.text.toString().trim().length >= 4) && !et_signup_phone?.text.toString().trim().startsWith("0") -> return true
                    else -> getString(R.string.please_enter_valid_mobile_number)
                }
        // The error stays until the phone watcher or a country change hides it.
        tv_signup_errEmptyPhone?.visibility = View.VISIBLE
        tv_signup_errEmptyPhone?.text = errMessage
        et_signup_phone?.requestFocus()
        return false
    }

    /**
     * Email belongs to another account so show this options for user
     * 1. Sign in using email OTP
     * 2. Use another email
     */
    override fun onEmailConflict(errorMessage: String) {
        try {
            val message = "Email $email is already in use. "
            val clickableText = "Click here to login using email OTP."
            val str = message + clickableText

            val ss = SpannableString(str)
            ss.setSpan(StyleSpan(Typeface.BOLD), 5, email.length + 1 + 5, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

            // Clicking switches to email OTP sign-in. It hides the sign-up fields, shows four
            // empty OTP boxes and requests an OTP for the email only, with a null number. It also
            // sets emailOtpFlow, so submit runs verifyOtp and resend targets the email.
            val clickable = object : ClickableSpan() {
                override fun onClick(vw: View) {
                    grp_signup_newUser?.visibility = View.GONE
                    tv_signup_errorEmailConflict?.visibility = View.GONE
                    et_signup_otp?.visibility = View.VISIBLE
                    tv_signup_resendOtp?.visibility = View.VISIBLE
                    tv_singup_emailEntered?.visibility = View.VISIBLE
                    tv_signup_changeEnteredEmail?.visibility = View.VISIBLE
                    tv_signup_enterOtpSentTo?.visibility = View.VISIBLE
                    tv_singup_emailEntered?.text = email
                    // Four boxes match validateOtp(false) and the 4-character auto-submit in the
                    // OTP watcher. Changing the email and resetToPhoneEntry set it back to 6.
                    et_signup_otp?.itemCount = 4
                    et_signup_otp?.setText("")
                    sendOtp(null, email)
                    emailOtpFlow = true
                    btn_signup?.text = getString(R.string.sign_in)
                }
            }
            // Only "Click here" is clickable
            ss.setSpan(clickable, message.length, message.length + 10, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            tv_signup_errorEmailConflict?.visibility = View.VISIBLE
            tv_signup_errorEmailConflict?.movementMethod = LinkMovementMethod.getInstance()
            tv_signup_errorEmailConflict?.text = ss
            // Logged each time the email conflict message is shown.
            trackEvent("email_phone_mismatch-${loginSignupEnums.from}")
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    /**
     * Sign Up completed successfully show the message
     */
    override fun onSignUpSuccess() {
        try {
            AppUtils.instance.showToast(getString(R.string.signed_up_successfully), this, Toast.LENGTH_SHORT)
            // Sign-up events use the NewUser category with the from tag first, e.g.
            // "<from>-email".
            trackEvent("${loginSignupEnums.from}-email", "NewUser")
            AppUtils.trackRegistration("Normal Registration")
            AppUtils.analytics.sendEvent(whatsappOptIn, "androidApp-SignUp")
            // Same destination rule as onSignInSuccessful, but onUserLoggedIn is not called here.
            if ("homeServices" == AppFlavour.HOOD_SELLER.flavours) {
                val intent = Intent(this, HomeActivity::class.java)
                startActivity(intent)
            } else {
                val intent = Intent()
                intent.putExtra("propertyItem", propertyItem)
                setResult(Activity.RESULT_OK, intent)
            }
            finish()
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }

    }

    /**
     * Send OTP to the phone or email
     * @param number phone number with country code, or null to send the OTP to the email
     * @param email email address used when no number is given
     */
    fun sendOtp(number: String?, email: String?) {
        // Each request method below shows the loader with its own text before handing off to
        // SignupLoginHelper. hideLoader, overridden further down, dismisses it.
        showLoader(getString(R.string.send_otp_to_your_number))
        signupLoginHelper.sendOtp(number, email)
    }

    /**
     * Verify the phone number using the OTP.
     * OTP sent to email on phone conflict.
     *
     * @param phoneWithCountryCode phone number with country code
     * @param email user email id
     * @param otp otp entered by the user
     */
    private fun verifyOtp(phoneWithCountryCode: String, email: String, otp: String) {
        showLoader(getString(R.string.verifying_otp))
        // Called only from the email OTP branch of the submit button, with the submitted phone,
        // the stored email and the entered code.
        signupLoginHelper.verifyOtp(phoneWithCountryCode, email, otp)
    }

    /**
     * Sign in using OTP / Password
     */
    fun signIn(phoneNumber: String, otp: String, password: String, isOtpSignIn: Boolean) {
        showLoader(getString(R.string.signing_in))
        // isOtpSignIn tells the helper which of otp and password to use. The submit button always
        // passes both fields' texts.
        signupLoginHelper.signIn(phoneNumber, otp, password, isOtpSignIn)
    }

    /**
     * Signs up a new user
     */
    private fun signUpUser(name: String, email: String, countryWithPhone: String, whatsappOptIn: Boolean, from: String) {
        showLoader(getString(R.string.signing_up))
        // from is the calling page's tag, the same value appended to analytics events.
        signupLoginHelper.signUp(name, email, countryWithPhone, whatsappOptIn, from)
    }


    /**
     * Update the phone number to different one
     * After verification it will update the phone and user able to sign in using OTP
     *
     * @param phoneNumber New Number
     * @param otp OTP entered by the user
     */
    fun updatePhoneNumber(phoneNumber: String, otp: String) {
        showLoader(getString(R.string.updating_number))
        // Called from the phone update branch of the submit button after validateOtp(true) passes.
        signupLoginHelper.updatePhoneNumber(phoneNumber, otp)
    }

    /**
     * Verifying Mobile number
     */
    fun sendPhoneVerification(phoneWithCountryCode: String, alwaysOnWhatsApp: Boolean, from: String) {
        showLoader(getString(R.string.verifying_mobile_number))
        // Called from the submit button's first step after validatePhone passes.
        signupLoginHelper.sendPhoneVerification(phoneWithCountryCode, alwaysOnWhatsApp, from)
    }

    /**
     * Set validation for phone input
     */
    private fun updatePhoneFilter() {
        // Indian numbers are capped at 10 characters and all others at 16. Assigning the array
        // replaces any filters the field had.
        if (ccp_signup?.selectedCountryCode.equals("91", true))
            et_signup_phone?.filters = arrayOf(InputFilter.LengthFilter(10))
        else et_signup_phone?.filters = arrayOf(InputFilter.LengthFilter(16))
    }


    /**
     * Sets up the listeners on views
     */
    private fun setupListeners() {

        // Records the opt-in choice. Only opting out is logged, tagged sign-in or sign-up by
        // signInMode.
        sw_signup_whatsapp?.setOnCheckedChangeListener { _, isChecked ->
            whatsappOptIn = isChecked
            if (!isChecked) trackEvent(if (signInMode) "WhatsAppOptOut_SignIn-${loginSignupEnums.from}" else "WhatsAppOptOut_SignUp-${loginSignupEnums.from}")
        }

        //Tapping the WhatsApp text toggles the switch
        tv_signup_whatsapp_web?.setOnClickListener {
            // performClick toggles the switch, which runs the listener above.
            sw_signup_whatsapp?.performClick()
        }

        // Selecting OTP hides and clears the password, clears the session and requests a fresh OTP
        // for phoneWithCountryCode. Each switch back to OTP therefore sends a new code.
        rb_signup_otp?.addCheckedListener { checked ->
            if (checked) {
                et_signup_otp?.visibility = View.VISIBLE
                tv_signup_resendOtp?.visibility = View.VISIBLE

                til_signup_pwd?.visibility = View.GONE
                et_signup_pwd?.setText("")
                et_signup_otp?.setText("")
                et_signup_otp?.requestFocus()
                signupLoginHelper.clearSession()
                sendOtp(phoneWithCountryCode, null)
                trackEvent("ToggleOTP_SignIn-${loginSignupEnums.from}")
            }
        }
        rb_signup_pwd?.addCheckedListener { checked ->
            if (checked) {
                // Selecting password only changes visibility. No request is sent and the OTP text
                // is kept.
                et_signup_otp?.visibility = View.GONE
                tv_otp_error?.visibility = View.GONE
                tv_signup_resendOtp?.visibility = View.GONE

                til_signup_pwd?.visibility = View.VISIBLE
                et_signup_pwd?.requestFocus()
                trackEvent("TogglePassword_SignIn-${loginSignupEnums.from}")

            }
        }

        //Send the OTP again
        tv_signup_resendOtp?.setOnClickListener {
            // Resend follows the current target: the email while emailOtpFlow is set, otherwise
            // the submitted phone. Only phone resends are logged.
            if (emailOtpFlow) sendOtp(null, email)
            else {
                sendOtp(phoneWithCountryCode, null)
                trackEvent("ResendOTP_SignIn-${loginSignupEnums.from}")
            }
        }

        et_signup_otp?.afterTextChanged {
            tv_otp_error?.visibility = View.GONE
            tv_signup_resendOtp?.visibility = View.VISIBLE
            // && binds tighter than ||, so this reads (phoneSubmitted && signInMode && length 6)
            // || (!signInMode && (phone update with 6 || email OTP with 4)). For example, a sixth
            // digit during sign-in submits and a fourth digit in email OTP mode submits. A fourth
            // digit during a phone update does not.
            if (phoneSubmitted && signInMode && it.length == 6 || (!signInMode && ((phoneUpdateFlow && it.length == 6) || (emailOtpFlow && it.length == 4)))) btn_signup?.performClick()
        }

        et_signup_pwd?.afterTextChanged {
            til_signup_pwd?.isErrorEnabled = false
        }

        // Typing clears the field's error. For email, it also hides the conflict message so a
        // changed address can be submitted again.
        et_signup_name?.afterTextChanged {
            til_signup_name.isErrorEnabled = false
        }
        et_signup_email?.afterTextChanged {
            til_signup_email?.isErrorEnabled = false
            tv_signup_errorEmailConflict?.visibility = View.GONE
        }

        et_signup_phone?.afterTextChanged {
            tv_signup_errEmptyPhone?.visibility = View.GONE
            if (it.isNotEmpty()) {
                grp_signup_whatsappView?.visibility = View.VISIBLE
                // A 10-character number with code 91 that passes validatePhone submits on its own;
                // other countries need the button or Done. Any non-empty text shows the opt-in
                // row.
                if (it.length == 10 && ccp_signup.selectedCountryCode.equals("91", true) && validatePhone()) btn_signup?.performClick()
            } else grp_signup_whatsappView?.visibility = View.GONE
        }

        et_signup_phone?.setOnEditorActionListener(this)
        et_signup_otp?.setOnEditorActionListener(this)
        et_signup_pwd?.setOnEditorActionListener(this)
        et_signup_email?.setOnEditorActionListener(this)
        //Country code picker setup
        ccp_signup?.apply {
            // Ties the picker to the phone field. Auto formatting is off so the field keeps plain
            // digits, which validatePhone's digits-only rule needs.
            registerCarrierNumberEditText(et_signup_phone)
            setNumberAutoFormattingEnabled(false)
            setExcludedCountries("aq")
            setOnCountryChangeListener { onCountryChanged() }
            // Restores the country saved by onCountryChanged on an earlier visit. A stored code
            // that is not a number makes toInt throw; that is only logged, and the picker keeps
            // its default.
            if (!TextUtils.isEmpty(AppController.instance.countryCode)) {
                try {
                    setCountryForPhoneCode(AppController.instance.countryCode.toInt())
                    imageViewFlag.setImageResource(AppController.instance.countryFlagRes)
                } catch (e: Exception) {
                    ErrorLogger.logException(e)
                }
            }
        }
        // Runs after the picker is set, so the length cap matches the restored country.
        updatePhoneFilter()


        iv_signup_close?.setOnClickListener {
            // The close event records which step was left: phone entry, sign-in or sign-up.
            if (!phoneSubmitted) trackEvent("UserDetailPopup-back-${loginSignupEnums.from}")
            else if (signInMode) trackEvent("SignIn_Close-${loginSignupEnums.from}")
            else trackEvent("SignUp_Close-${loginSignupEnums.from}")

            AppUtils.hideKeyboard(this@NBSingleSignUpFlowActivity)
            finish()
        }

        /**
         * Submit button based on the different policies
         */
        btn_signup?.setOnClickListener {
            // Routing order: before phoneSubmitted, the number is validated and sent for
            // verification. After it, signInMode wins, then phoneUpdateFlow, then emailOtpFlow;
            // with none set, the name and email sign-up runs. Each branch validates first, and
            // only on success hides the keyboard and calls the helper.
            if (!phoneSubmitted) {
                if (validatePhone()) {
                    AppUtils.hideKeyboard(this@NBSingleSignUpFlowActivity)
                    // Rebuilt from the picker and the trimmed text, e.g. +44 and " 1234567 " give
                    // "+44 1234567". Later branches reuse this exact string.
                    phoneWithCountryCode = "${ccp_signup?.selectedCountryCodeWithPlus} ${et_signup_phone?.text.toString().trim()}"
                    sendPhoneVerification(phoneWithCountryCode, whatsappOptIn, loginSignupEnums.from)
                }
            } else {
                if (signInMode) {
                    if (validateSignInInput()) {
                        AppUtils.hideKeyboard(this@NBSingleSignUpFlowActivity)
                        // Both the OTP and password texts are sent. rb_signup_otp's state tells
                        // the helper which one counts.
                        signIn(phoneWithCountryCode, et_signup_otp?.text.toString().trim(), et_signup_pwd?.text.toString().trim(), rb_signup_otp?.isChecked!!)
                    }
                } else {
                    if (phoneUpdateFlow) {
                        if (validateOtp(true)) {
                            AppUtils.hideKeyboard(this@NBSingleSignUpFlowActivity)
                            updatePhoneNumber(phoneWithCountryCode, et_signup_otp?.text.toString())
                        }
                    } else if (emailOtpFlow) {
                        if (validateOtp(false)) {
                            AppUtils.hideKeyboard(this@NBSingleSignUpFlowActivity)
                            verifyOtp(phoneWithCountryCode, email, et_signup_otp?.text.toString())
                        }
                    } else if (validateSignUpInput()) {
                        AppUtils.hideKeyboard(this@NBSingleSignUpFlowActivity)
                        // The trimmed values are stored in the fields so onPhoneConflict,
                        // onEmailConflict and the email OTP steps can use them.
                        name = et_signup_name?.text.toString().trim()
                        email = et_signup_email?.text.toString().trim()
                        signUpUser(name, email, phoneWithCountryCode, whatsappOptIn, loginSignupEnums.from)
                    }
                }
            }
        }

        // Returns to phone entry and clears every later step. The event uses signInMode as it was
        // before the reset.
        tv_signup_changeEnteredPhone?.setOnClickListener {
            resetToPhoneEntry()
            trackEvent(if (signInMode) "SignIn_Initiated-back-${loginSignupEnums.from}" else "newPhone-back-${loginSignupEnums.from}")
        }
        // Leaves email OTP mode and restores the sign-up form with six OTP boxes, so the user can
        // edit the email and submit again.
        tv_signup_changeEnteredEmail?.setOnClickListener {
            grp_signup_newUser?.visibility = View.VISIBLE
            et_signup_email?.requestFocus()
            AppUtils.instance.showKeyboard(this@NBSingleSignUpFlowActivity, et_signup_email)
            tv_singup_emailEntered?.visibility = View.GONE
            tv_signup_changeEnteredEmail?.visibility = View.GONE
            tv_signup_enterOtpSentTo?.visibility = View.GONE
            tv_otp_error?.visibility = View.GONE
            et_signup_otp?.visibility = View.GONE
            tv_signup_resendOtp?.visibility = View.GONE
            et_signup_otp?.itemCount = 6
            emailOtpFlow = false
            btn_signup?.text = getString(R.string.create_account)
            tv_signup_label?.text = getString(R.string.provide_name_email)
        }

        tv_signup_conflictUseExisting?.setOnClickListener {
            // Keeps the account's existing number and finishes as signed in through
            // onSignInResult(false).
            finishWithSignIn(phoneWithCountryCode)
            trackEvent("UseOldPhone-${loginSignupEnums.from}")
        }

        btn_signup_conflictUpdateNumber?.setOnClickListener {
            switchToPhoneUpdate(it)
        }
    }

    /**
     * Continues with the existing phone number
     */
    private fun finishWithSignIn(phoneNumber: String) {
        onSignInResult(false)
    }

    /***
     * Update the phone number using the verification flow.
     */
    private fun switchToPhoneUpdate(view: View) {
        // phoneUpdateFlow makes the submit button call updatePhoneNumber once validateOtp(true)
        // passes. The OTP watcher also auto-submits at 6 digits in this mode.
        phoneUpdateFlow = true
        cl_signup_2?.visibility = View.VISIBLE
        grp_singup_postConflict?.visibility = View.GONE
        tv_singup_emailEntered?.visibility = View.GONE
        tv_signup_changeEnteredEmail?.visibility = View.GONE
        grp_signup_newUser?.visibility = View.GONE
        tv_signup_errorEmailConflict?.visibility = View.GONE
        tv_signup_enterOtpSentTo?.visibility = View.VISIBLE
        et_signup_otp?.visibility = View.VISIBLE
        tv_signup_resendOtp?.visibility = View.VISIBLE
        btn_signup?.visibility = View.VISIBLE
        // Gives the restored submit button the web_green_button tint for the update action.
        ViewCompat.setBackgroundTintList(btn_signup, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.web_green_button)))
        btn_signup?.text = getString(R.string.update_phonenumber)
        val message = "Please enter the OTP sent to <b>$phoneWithCountryCode</b> to verify the phone number update."
        tv_signup_enterOtpSentTo?.text = HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY)
        et_signup_otp?.setText("")
        et_signup_otp?.itemCount = 6

        val part1 = getString(R.string.dont_update_phone)
        val part2 = getString(R.string.go_back)
        val str = part1 + part2
        val ss = SpannableString(str)
        val clickable = object : ClickableSpan() {
            override fun onClick(vw: View) {
                onPhoneConflict(existingPhone)
                trackEvent("newPhoneVerify-goBack")
            }
        }
        // The link runs from one character past part1 to the end of the combined text. Tapping it
        // calls onPhoneConflict(existingPhone) to redraw the conflict choices.
        ss.setSpan(clickable, part1.length + 1, part1.length + part2.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        tv_signup_cancelPhoneUpdateAction?.visibility = View.VISIBLE
        tv_signup_cancelPhoneUpdateAction?.movementMethod = LinkMovementMethod.getInstance()
        tv_signup_cancelPhoneUpdateAction?.text = ss
        // The countdown starts before the OTP request, so the resend link is locked as soon as it
        // is shown.
        startResendTimer()
        sendOtp(phoneWithCountryCode, null)
        trackEvent("UseNewPhone-${loginSignupEnums.from}")
    }

    // Undoes every later step. It hides the sign-in, sign-up, email conflict and OTP views, clears
    // both inputs and the radio selection, and restores six OTP boxes. It also clears
    // phoneSubmitted, phoneUpdateFlow and emailOtpFlow and stops the countdown. signInMode keeps
    // its value until the next onPhoneSubmitted.
    private fun resetToPhoneEntry() {
        grp_signup_enterPhone?.visibility = View.VISIBLE
        grp_singup_phoneEntered?.visibility = View.GONE
        grp_signup_newUser?.visibility = View.GONE
        rg_signup?.visibility = View.GONE
        et_signup_otp?.visibility = View.GONE
        til_signup_pwd?.visibility = View.GONE
        tv_signup_errorEmailConflict?.visibility = View.GONE
        tv_signup_changeEnteredEmail?.visibility = View.GONE
        tv_singup_emailEntered?.visibility = View.GONE
        tv_signup_enterOtpSentTo?.visibility = View.GONE
        tv_otp_error?.visibility = View.GONE
        // clearCheck leaves neither option selected, so onPhoneSubmitted's later isChecked = true
        // is a real change again.
        rg_signup?.clearCheck()
        et_signup_otp?.setText("")
        et_signup_pwd?.setText("")
        tv_signup_resendOtp?.visibility = View.GONE
        et_signup_phone?.post { focusPhoneField() }
        et_signup_otp?.itemCount = 6
        phoneSubmitted = false
        phoneUpdateFlow = false
        emailOtpFlow = false
        stopResendTimer()

        btn_signup?.text = loginSignupEnums.callToAction
        tv_signup_label?.text = getString(R.string.enter_phone_to_continue)
    }

    /**
     * Every phone number have different policy based on country.
     * So code '91' for india, 10 digits should be needed.
     */
    private fun onCountryChanged() {
        // Saved on the app controller so setupListeners restores this country the next time the
        // screen opens. The length filter is then reapplied for the new country.
        AppController.instance.countryCode = ccp_signup?.selectedCountryCode
        AppController.instance.countryFlagRes = ccp_signup.selectedCountryFlagResourceId
        tv_signup_errEmptyPhone?.visibility = View.GONE
        updatePhoneFilter()
    }

    // Stops the countdown and re-enables resend at once. The timer object is kept for the next
    // startResendTimer.
    fun stopResendTimer() {
        resendTimer?.cancel()
        tv_signup_resendOtp?.isClickable = true
        tv_signup_resendOtp?.text = getString(R.string.resend_otp)
    }

    /**
     * Start the timer after sending the OTP
     */
    fun startResendTimer() {
        // A 30-second countdown with 1-second ticks. It is created on the first call only, and
        // every call starts it.
        if (resendTimer == null) {
            resendTimer = object : CountDownTimer(30000L, 1000) {
                override fun onFinish() {
                    try {
                        // Hiding the loader here means a loader shown by onAutoLoginAttempt is
                        // dismissed when the 30 seconds end, unless the timer was cancelled first.
                        hideLoader()
                        tv_signup_resendOtp?.text = getString(R.string.resend_otp)
                        tv_signup_resendOtp?.isClickable = true
                    } catch (e: Exception) {
                        ErrorLogger.logException(e)
                    }
                }

                override fun onTick(millisUntilFinished: Long) {
                    // Whole seconds left, rounded down: 29400 ms shows 29. Resend stays
                    // unclickable on every tick.
                    val timeToDisplay = (millisUntilFinished / 1000).toInt()
                    tv_signup_resendOtp?.text = getString(R.string.resend_otp_in, timeToDisplay)
                    tv_signup_resendOtp?.isClickable = false

                }
            }
        }
        resendTimer?.start()
    }

    override fun onEmailOtpSent() {
        try {
            // Confirms the email send and starts the same 30-second resend lock used for phone
            // OTPs.
            AppUtils.instance.showToast(getString(R.string.please_enter_otp_sent_on_your_email), this, Toast.LENGTH_SHORT)
            tv_signup_label?.text = getString(R.string.enter_otp_sent_to_email)
            tv_signup_resendOtp?.visibility = View.VISIBLE
            startResendTimer()
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    /**
     * Shows the success message and finishes with the result
     */
    override fun onSignInResult(isPhoneUpdated: Boolean) {
        try {
            // isPhoneUpdated only picks the toast text. In both cases the login is logged, the
            // user is marked logged in, and RESULT_OK is returned with the property item, with no
            // flavour check.
            val message = if (isPhoneUpdated) getString(R.string.phone_updated_successfully) else getString(R.string.signed_in_successfully)
            AppUtils.instance.showToast(message, this, Toast.LENGTH_SHORT)

            AppUtils.analytics.sendEvent(whatsappOptIn, "androidApp-Login")
            AppController.instance.onUserLoggedIn()
            val intent = Intent()
            intent.putExtra("propertyItem", propertyItem)
            setResult(Activity.RESULT_OK, intent)
            finish()
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    override fun showLoader(message: String, cancelable: Boolean) {
        // cancelable has no default here. Single-argument calls in this class use the default
        // declared in the callback interface. Nothing is shown once the activity is finishing.
        if (!isFinishing) {
            loader.apply {
                setCancelable(cancelable)
                setCanceledOnTouchOutside(cancelable)
                setMessage(message)
                show()
            }
        }
    }

    override fun hideLoader() {
        // Does nothing when the loader is not showing or the activity is finishing.
        if (!isFinishing && loader.isShowing) loader.dismiss()
    }

    override fun onError(errMsg: String?) {
        var message = errMsg
        // A null or empty message is replaced by the generic try-again text before the error
        // toast.
        if (errMsg.isNullOrEmpty()) {
            message = getString(R.string.something_went_wrong_please_try_again_in_some_time)

        }
        AppUtils.instance.showErrorToast(message, this, 112)
    }
}
