/*
 * Drives the sign-up activity under Robolectric through each of its branches: opening for each
 * calling page, the local phone, name and email checks, OTP and password sign-in, sign-up with an
 * email that is already used, and server failures. A local account server is started once for the
 * whole class on a free port, and its otp method is read back so tests can type exactly the code
 * the server stored. Each open call writes the server address into the "settings" preference that
 * SignupLoginHelper reads when it is constructed, and only then builds the activity, so the
 * address has to be in place first. Server answers come back on a background thread and are posted
 * to the main looper, so await polls the condition while idling that looper.
 */
package com.selrezo.packersmovers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Telephony;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.chaos.view.PinView;
import com.google.android.material.textfield.TextInputLayout;
import com.hbb20.CountryCodePicker;
import com.selrezo.packersmovers.model.PropertyItem;
import com.selrezo.packersmovers.ui.activity.HomeActivity;
import com.selrezo.packersmovers.ui.activity.NBSingleSignUpFlowActivity;
import com.selrezo.packersmovers.utilities.LoginSingupEnums;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import accountserver.AccountServer;

/**
 * The sign-up screen, opened as the app opens it, against the account server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NBSingleSignUpFlowActivityTest {
    private static AccountServer server;
    private NBSingleSignUpFlowActivity activity;

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which port() reports afterwards. The accounts
        // file path is resolved against the test's working directory.
        server = new AccountServer(Paths.get("stubs/accounts.csv"), 0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static String standIn() {
        // Ends with a slash because SignupLoginHelper appends each request path directly to this
        // base.
        return "http://127.0.0.1:" + server.port() + "/";
    }

    /** A server giving each call ("call", code, body, ...) one fixed answer, of those the stand-in never gives */
    private static String answering(Object... callCodeBody) throws IOException {
        // Binds to a free local port. A call that is not listed has no matching context on this
        // server, so it never gets one of the fixed answers.
        HttpServer fixed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Reads the arguments in threes: call name, status, body. For example,
        // ("phone-verification", 403, "{\"message\":\"Too many tries\"}") makes
        // "/phone-verification" answer 403 with that body.
        for (int i = 0; i < callCodeBody.length; i += 3) {
            int code = (Integer) callCodeBody[i + 1];
            byte[] body = ((String) callCodeBody[i + 2]).getBytes(StandardCharsets.UTF_8);
            // The handler captures the code and body declared in this iteration, so each context
            // keeps its own answer.
            fixed.createContext("/" + callCodeBody[i], exchange -> {
                // Sends the exact body length before writing, so the client reads the complete
                // body and nothing more.
                exchange.sendResponseHeaders(code, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
        }
        fixed.start();
        return "http://127.0.0.1:" + fixed.getAddress().getPort() + "/";
    }

    private void open(Intent intent, String serverUrl) {
        // commit writes synchronously, so the setting is stored before the activity and its helper
        // are built on the next line.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("account_server", serverUrl).commit();
        // setup runs the activity through create, start and resume, so its views are laid out and
        // visible before any assertion.
        activity = Robolectric.buildActivity(NBSingleSignUpFlowActivity.class, intent).setup().get();
    }

    private void open(LoginSingupEnums config) {
        // The propertyItem extra is what the flows that end with RESULT_OK are expected to hand
        // back in their result intent.
        open(new Intent(RuntimeEnvironment.getApplication(), NBSingleSignUpFlowActivity.class).putExtra("NBLoginSignupEnum", config)
                .putExtra("propertyItem", new PropertyItem()), standIn());
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // The caller's target type decides T. A view of another type fails with ClassCastException
        // at the call site, not here.
        return (T) activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart, for about five seconds in all. Each round idles the
        // main looper so that answers posted with runOnUiThread are delivered.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private void clickLink(int id) {
        TextView textView = view(id);
        ((Spanned) textView.getText()).getSpans(0, textView.length(), ClickableSpan.class)[0].onClick(textView);
    }

    private void submitPhone(String code, String phone) throws InterruptedException {
        ((CountryCodePicker) view(R.id.ccp_signup)).setCountryForPhoneCode(Integer.parseInt(code));
        type(R.id.et_signup_phone, phone);
        // The +91 path submits on typing alone, which submitPhoneExpectingToast also relies on;
        // other country codes need the button press.
        if (!code.equals("91")) view(R.id.btn_signup).performClick();
        // The phone-entered group appears only after the phone-verification answer has been
        // handled, so this waits for the server round trip.
        await(() -> shown(R.id.grp_singup_phoneEntered));
    }

    private void signUp(String phone, String email) throws InterruptedException {
        open(LoginSingupEnums.DEFAULT);
        // Goes through the new-user path, so the name and email fields must be shown after the
        // phone check.
        submitPhone("91", phone);
        type(R.id.et_signup_name, "Neha Verma");
        type(R.id.et_signup_email, email);
        view(R.id.btn_signup).performClick();
    }

    private void assertOpened(Class<?> screen) {
        // Takes the next activity the screen started and compares its class, then checks that the
        // sign-up screen closed itself.
        assertEquals(screen.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private void assertResultOk() {
        // The flows that return to the calling page set RESULT_OK and finish instead of starting
        // the home screen.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void opensForEachCallingPage() {
        // Checks that the manifest launches this activity. The launcher intent carries no extras,
        // so the screen must fall back to the DEFAULT texts.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.selrezo.packersmovers");
        assertEquals(NBSingleSignUpFlowActivity.class.getName(), launcher.getComponent().getClassName());
        open(launcher, standIn());
        assertEquals(LoginSingupEnums.DEFAULT.getHeading(), text(R.id.tv_signup_heading));
        assertEquals(LoginSingupEnums.DEFAULT.getCallToAction(), text(R.id.btn_signup));
        assertTrue(shown(R.id.iv_signup_close) && shown(R.id.grp_signup_enterPhone));
        // Before a phone number is submitted, none of the WhatsApp, sign-in choice or new-user
        // parts may show.
        assertFalse(shown(R.id.grp_signup_whatsappView) || shown(R.id.rg_signup) || shown(R.id.grp_signup_newUser));

        open(LoginSingupEnums.HOOD_SELLER);
        assertEquals(LoginSingupEnums.HOOD_SELLER.getSubHeading(), text(R.id.tv_signup_subheading));
        // The close button is INVISIBLE for this page, not GONE, so it still takes up its place in
        // the layout.
        assertEquals(View.INVISIBLE, view(R.id.iv_signup_close).getVisibility());

        // Each prefilled extra must land in its field: the country code selects the +44 country,
        // and isWhatsappChecked false leaves the switch off.
        open(new Intent(RuntimeEnvironment.getApplication(), NBSingleSignUpFlowActivity.class)
                .putExtra("NBLoginSignupEnum", LoginSingupEnums.POST_YOUR_PROPERTY).putExtra("phone", "7700900123")
                .putExtra("countryCode", 44).putExtra("name", "Tom Hill").putExtra("email", "tom@example.com")
                .putExtra("isWhatsappChecked", false), standIn());
        assertEquals(LoginSingupEnums.POST_YOUR_PROPERTY.getWhatsappStr(), text(R.id.tv_signup_whatsapp_web));
        assertEquals("44", ((CountryCodePicker) view(R.id.ccp_signup)).getSelectedCountryCode());
        assertEquals("7700900123", text(R.id.et_signup_phone));
        assertEquals("Tom Hill", text(R.id.et_signup_name));
        assertEquals("tom@example.com", text(R.id.et_signup_email));
        assertFalse(((Checkable) view(R.id.sw_signup_whatsapp)).isChecked());
    }

    @Test
    public void phoneChecksAndCountryLength() {
        open(LoginSingupEnums.DEFAULT);
        // An empty number is rejected on the screen, before any request is sent.
        view(R.id.btn_signup).performClick();
        assertEquals("Please enter your mobile number", text(R.id.tv_signup_errEmptyPhone));
        // Five digits under +91 fall short of the ten the country needs, so the ten-digit message
        // is shown.
        type(R.id.et_signup_phone, "98765");
        view(R.id.btn_signup).performClick();
        assertEquals("Please enter a valid 10 digit mobile number", text(R.id.tv_signup_errEmptyPhone));
        // Under +91 the phone field accepts at most ten characters.
        assertEquals(10, ((InputFilter.LengthFilter) ((EditText) view(R.id.et_signup_phone)).getFilters()[0]).getMax());

        ((CountryCodePicker) view(R.id.ccp_signup)).setCountryForPhoneCode(44);
        // Changing the country clears the earlier error and raises the length cap from 10 to 16
        // characters.
        assertFalse(shown(R.id.tv_signup_errEmptyPhone));
        assertEquals(16, ((InputFilter.LengthFilter) ((EditText) view(R.id.et_signup_phone)).getFilters()[0]).getMax());
        // Eight characters under +44 are still refused, with the message that names no digit
        // count.
        type(R.id.et_signup_phone, "07700900");
        view(R.id.btn_signup).performClick();
        assertEquals("Please enter a valid mobile number", text(R.id.tv_signup_errEmptyPhone));
    }

    @Test
    public void termsWhatsappBannerCloseAndBack() {
        open(LoginSingupEnums.DEFAULT);
        clickLink(R.id.tv_signup_tnc);
        Intent terms = shadowOf(activity).getNextStartedActivity();
        // The terms link opens an intent whose data is the terms address stored on the
        // application.
        assertEquals(AppController.instance.termsUrl, terms.getDataString());

        view(R.id.tv_signup_whatsapp_web).performClick();
        // Tapping the WhatsApp text is expected to leave the switch unchecked.
        assertFalse(((Checkable) view(R.id.sw_signup_whatsapp)).isChecked());

        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // A null active network makes the connectivity broadcast report that the device is
        // offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the looper lets the broadcast reach the screen before the banner is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No internet connection", text(R.id.textToShow));
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Once connected again, the banner is expected to be removed from the view hierarchy, not
        // just hidden, so the lookup returns null.
        assertNull(activity.findViewById(R.id.textToShow));

        view(R.id.iv_signup_close).performClick();
        // The close button finishes the screen directly.
        assertTrue(activity.isFinishing());
        open(LoginSingupEnums.HOOD_SELLER);
        // Back on the HOOD_SELLER page, whose close button is invisible, also finishes the screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otpSignInReadsTheSms() throws Exception {
        open(LoginSingupEnums.DEFAULT);
        submitPhone("91", "9876543210");
        // After a known number is submitted, the OTP choice is shown and already selected.
        assertTrue(shown(R.id.rg_signup) && ((Checkable) view(R.id.rb_signup_otp)).isChecked());
        // Waits for the OTP-sent toast, by which time the OTP request has been answered and the
        // server has stored the code.
        await(() -> "OTP has been sent successfully".equals(ShadowToast.getTextOfLatestToast()));
        // The server keys phone OTPs by the number as the screen sends it: country code, a space,
        // then the number.
        byte[] body = (server.otp("+91 9876543210") + " is your OTP").getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // Builds one SMS in 3GPP format from these fixed leading bytes, ending with the body's
        // byte count, followed by the UTF-16BE body. Only the body's text matters to the receiver.
        pdu.write(new byte[]{0, 4, 2, (byte) 0x81, 0x21, 0, 8, 0x62, 0x21, 0x11, 0, 0, 0, 0, (byte) body.length});
        pdu.write(body);
        // The "format" extra tells getMessagesFromIntent how to parse the pdus. The helper's
        // receiver then finds the six-digit code and signs in with it.
        activity.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp"));
        await(activity::isFinishing);
        assertOpened(HomeActivity.class);
    }

    @Test
    public void wrongOtpShowsTheServersMessage() throws Exception {
        open(LoginSingupEnums.DEFAULT);
        // The +44 path needs the button press, which submitPhone performs.
        submitPhone("44", "7700900123");
        await(() -> server.otp("+44 7700900123") != null);
        // Types six digits whose first digit differs from the stored code's first digit, so the
        // guess can never match: a stored code starting with 1 gets 222222, and any other gets
        // 111111. Typing a full code submits it without a button press.
        type(R.id.et_signup_otp, server.otp("+44 7700900123").startsWith("1") ? "222222" : "111111");
        await(() -> shown(R.id.tv_otp_error));
        // The server's refusal message is expected to appear under the OTP field as sent.
        assertEquals("Invalid OTP, please try again", text(R.id.tv_otp_error));
    }

    @Test
    public void passwordSignIn() throws Exception {
        open(LoginSingupEnums.DEFAULT);
        submitPhone("44", "7700900123");
        view(R.id.rb_signup_pwd).performClick();
        TextInputLayout password = view(R.id.til_signup_pwd);
        view(R.id.btn_signup).performClick();
        // An empty password is refused on the screen, before any request.
        assertEquals("Please enter your password", password.getError().toString());
        type(R.id.et_signup_pwd, "tom123");
        view(R.id.btn_signup).performClick();
        // A wrong password reaches the server, and its 403 message is expected to become the
        // password field's error.
        await(() -> password.getError() != null && "Wrong password".equals(password.getError().toString()));
        type(R.id.et_signup_pwd, "tom@123");
        view(R.id.btn_signup).performClick();
        await(activity::isFinishing);
        // The correct password signs in and opens the home screen.
        assertOpened(HomeActivity.class);
    }

    @Test
    public void signUpChecksNameAndEmail() throws Exception {
        open(LoginSingupEnums.DEFAULT);
        submitPhone("91", "9000000001");
        // A number with no account is expected to open the name and email fields.
        assertTrue(shown(R.id.til_signup_name) && shown(R.id.til_signup_email));
        view(R.id.btn_signup).performClick();
        // An empty name is refused on the screen.
        assertEquals("Please enter your name", ((TextInputLayout) view(R.id.til_signup_name)).getError().toString());
        type(R.id.et_signup_name, "Neha Verma");
        type(R.id.et_signup_email, "neha@");
        view(R.id.btn_signup).performClick();
        // Idles the main looper so any queued UI work has run before the email error is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please enter a valid email", ((TextInputLayout) view(R.id.til_signup_email)).getError().toString());
        type(R.id.et_signup_email, "neha@example.com");
        view(R.id.btn_signup).performClick();
        await(activity::isFinishing);
        // The sign-up success toast is shown before the home screen is opened.
        assertEquals("Signed up successfully", ShadowToast.getTextOfLatestToast());
        assertOpened(HomeActivity.class);
    }

    @Test
    public void usedEmailSignsInByEmailOtpAndKeepsItsPhone() throws Exception {
        signUp("9000000002", "asha@example.com");
        // The server refuses a sign-up whose email another account already uses, and the conflict
        // text is expected to appear.
        await(() -> shown(R.id.tv_signup_errorEmailConflict));
        clickLink(R.id.tv_signup_errorEmailConflict);
        // The email route uses a four-digit OTP, matching the four-digit codes the server makes
        // for email.
        assertEquals(4, ((PinView) view(R.id.et_signup_otp)).getItemCount());
        // Waits until the email OTP is stored and the resend link is shown, which means the email
        // OTP request has been answered.
        await(() -> server.otp("asha@example.com") != null && shown(R.id.tv_signup_resendOtp));
        String otp = server.otp("asha@example.com");
        // Uses the same first-digit trick as for six digits, so this four-digit guess can never
        // match the stored code.
        type(R.id.et_signup_otp, otp.startsWith("1") ? "2222" : "1111");
        await(() -> shown(R.id.tv_otp_error));
        type(R.id.et_signup_otp, otp);
        // The correct code signs in to the email's account. Because that account has a different
        // phone, the conflict choices appear.
        await(() -> shown(R.id.grp_singup_postConflict));
        // The text shows the phone number the server returned for the email's account.
        assertEquals("Continue using +91 9876543210", text(R.id.tv_signup_conflictUseExisting));
        activity.onBackPressed();
        // Back does not close the screen while the conflict choices are shown.
        assertFalse(activity.isFinishing());
        view(R.id.tv_signup_conflictUseExisting).performClick();
        assertResultOk();
        // The result intent hands back the propertyItem the screen was opened with.
        assertNotNull(shadowOf(activity).getResultIntent().getSerializableExtra("propertyItem"));
    }

    @Test
    public void usedEmailUpdatesItsAccountToTheNewPhone() throws Exception {
        signUp("9000000003", "meera@example.com");
        await(() -> shown(R.id.tv_signup_errorEmailConflict));
        clickLink(R.id.tv_signup_errorEmailConflict);
        await(() -> server.otp("meera@example.com") != null && shown(R.id.tv_signup_resendOtp));
        type(R.id.et_signup_otp, server.otp("meera@example.com"));
        await(() -> shown(R.id.grp_singup_postConflict));
        view(R.id.btn_signup_conflictUpdateNumber).performClick();
        // Cancelling the phone update brings the conflict choices back.
        clickLink(R.id.tv_signup_cancelPhoneUpdateAction);
        assertTrue(shown(R.id.grp_singup_postConflict));
        view(R.id.btn_signup_conflictUpdateNumber).performClick();
        // A second tap on the update button hides the choices and asks for an OTP on the new
        // phone.
        assertFalse(shown(R.id.grp_singup_postConflict));
        // Waits for both the stored phone OTP and the toast that follows the OTP request.
        await(() -> server.otp("+91 9000000003") != null && "OTP has been sent successfully".equals(ShadowToast.getTextOfLatestToast()));
        // Submitting this code updates the account's phone using the token saved when the email
        // OTP was verified.
        type(R.id.et_signup_otp, server.otp("+91 9000000003"));
        await(activity::isFinishing);
        assertEquals("Phone number updated successfully", ShadowToast.getTextOfLatestToast());
        assertResultOk();
    }

    @Test
    public void disguisedAccountAsksBeforeLogIn() throws Exception {
        open(LoginSingupEnums.DEFAULT);
        submitPhone("91", "9123456780");
        view(R.id.rb_signup_pwd).performClick();
        type(R.id.et_signup_pwd, "ravi@123");
        view(R.id.btn_signup).performClick();
        // This number's account is expected to carry the disguise flag, so the password sign-in
        // shows a dialog instead of opening the home screen.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertResultOk();
    }

    private void submitPhoneExpectingToast(String serverUrl, String toast) throws InterruptedException {
        // The intent carries no extras, so the DEFAULT page with +91 is used, and typing ten
        // digits submits the number.
        open(new Intent(RuntimeEnvironment.getApplication(), NBSingleSignUpFlowActivity.class), serverUrl);
        type(R.id.et_signup_phone, "9876543210");
        await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void serverDownRefusingOrGarbledShowsTheErrorToast() throws Exception {
        String somethingWentWrong = "Something went wrong, please try again in some time";
        // Nothing listens on port 1, so the connection fails, post ends with code 0 and no
        // message, and the screen shows its own generic text.
        submitPhoneExpectingToast("http://127.0.0.1:1/", somethingWentWrong);
        assertTrue(shown(R.id.grp_signup_enterPhone));
        // A 403 on phone-verification reaches onError with the server's message, which becomes the
        // toast.
        submitPhoneExpectingToast(answering("phone-verification", 403, "{\"message\":\"Too many tries\"}"), "Too many tries");
        assertTrue(shown(R.id.grp_signup_enterPhone));
        // A 200 whose body is cut off is not valid JSON, so it fails like a dropped connection and
        // shows the generic text.
        submitPhoneExpectingToast(answering("phone-verification", 200, "{\"exists\":tr"), somethingWentWrong);
        assertTrue(shown(R.id.grp_signup_enterPhone));
        // The number exists, so an OTP is requested next. That request's 403 message becomes the
        // toast.
        submitPhoneExpectingToast(answering("phone-verification", 200, "{\"exists\":true}", "otp", 403,
                "{\"message\":\"OTP limit reached\"}"), "OTP limit reached");
        // Ends with the screen still open and the loader hidden, because hideLoader runs before
        // every answer.
        assertFalse(activity.isFinishing() || ShadowDialog.getLatestDialog().isShowing());
    }
}
