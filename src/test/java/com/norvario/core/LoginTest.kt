/*
 * Checks each login type the manifest can ask for against the stub server: PIN, manifest API key,
 * dropdown key, Cognito and QR code. It also checks how the login screen builds itself from the
 * login block and how sign-out returns to it. Every scenario starts on PinProtectionFragment and
 * ends on ManifestFragment after a valid sign-in. Follow-up start() calls check what the cached
 * credentials do at the next launch.
 */
package com.norvario.core

import android.Manifest
import android.graphics.Color
import android.hardware.Camera
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.amplifyframework.analytics.pinpoint.AWSPinpointAnalyticsPlugin
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.norvario.core.coordinators.TransactionCoordinator
import com.norvario.core.features.app_pin_protection.PinProtectionFragment
import com.norvario.core.features.push_3.Push3Handler
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.manifest.ManifestFragment
import com.norvario.core.manifest.runners.FeatureFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import de.evtevio.scanner.ScannerView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class LoginTest : AppTest() {
    private val failure = "Sign in unsuccessful, please check your credentials."

    /**
     * Fills the fields and clicks without idling the looper. Callers either assert a toast raised
     * during the click itself or use waitFor for results that come back later.
     */
    private fun tapLogin(act: ManifestActivity, username: String, password: String) {
        val view = top(act).requireView()
        view.findViewById<EditText>(R.id.edit_username).setText(username)
        view.findViewById<EditText>(R.id.edit_password).setText(password)
        view.findViewById<View>(R.id.button_login_card).performClick()
    }

    private fun loginStart(json: String): ManifestActivity {
        manifest(json)
        // Any manifest with a login block must open the login screen first.
        return start().also { assertTrue(top(it) is PinProtectionFragment) }
    }

    @Test
    fun pinLogin() {
        var act = loginStart("""{"login": {"authType": "pinID", "pinID": "55"}}""")
        // A username of only a space fails with the correct PIN, and the toast is checked without
        // waitFor, so the rejection happens during the click.
        tapLogin(act, " ", "1234")
        assertEquals(failure, toast())

        // Registers a channel so the next check can see a failed login clear the push channels.
        Push3Handler.registerHiddenChannelList(act, listOf("roads"))
        tapLogin(act, "ana", "9999")
        waitFor { Push3Handler.registeredChannels(act).isEmpty() }
        assertEquals(failure, toast())
        // After a failure the login button shows its text again and hides its spinner.
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.button_login_text).visibility)
        assertEquals(View.INVISIBLE, act.findViewById<View>(R.id.button_login_spinner).visibility)

        // With pinID "55" the stub server accepts PIN "1234", which is then cached under
        // login/pin.
        tapLogin(act, "ana", "1234")
        waitFor { top(act) is ManifestFragment }
        assertEquals("1234", act.transactionCoordinator.load("login", "pin"))

        act = start()
        assertEquals("PIN Verified.", toast())
        assertTrue(top(act) is ManifestFragment)

        // A cached PIN that no longer matches sends the next start back to the login screen.
        act.transactionCoordinator.cache("login", "pin", "0000")
        assertTrue(top(start()) is PinProtectionFragment)
        assertEquals("Your credentials have changed. Please log in again.", toast())
    }

    @Test
    fun manifestApiLogin() {
        var act = loginStart("""{"login": {"authType": "manifestAPI"}}""")
        tapLogin(act, "user", "9999")
        // The manifest API check goes to the server, so the failure toast is awaited rather than
        // read at once.
        waitFor { toast() == failure }

        tapLogin(act, "user", "1234")
        waitFor { top(act) is ManifestFragment }
        // The key's manifest is then loaded, and its primaryHex becomes the app colour.
        assertEquals(Color.parseColor("#2E7D32"), act.appColor)
        // The key joins username and password with an underscore: "user" and "1234" give
        // "user_1234".
        assertEquals("user_1234", act.transactionCoordinator.load("login", "manifestAPIKey"))

        act = start()
        assertEquals("Login Verified", toast())
        assertTrue(top(act) is ManifestFragment)

        // A key the server does not know makes the next start fall back to the login screen.
        act.transactionCoordinator.cache("login", "manifestAPIKey", "nobody_0")
        assertTrue(top(start()) is PinProtectionFragment)
        assertEquals("Could not verify previous credentials. Please log in again.", toast())
    }

    @Test
    fun dropdownLoginUsesThePickedKey() {
        val act = loginStart("""{"login": {"authType": "manifestAPIDropdown", "dropdownItems": [
            {"key": "north_5678", "text": "North"}, {"key": "user_1234", "text": "Central"}]}}""")
        // The dropdown replaces the username field.
        assertEquals(View.GONE, act.findViewById<View>(R.id.edit_username).visibility)
        val spinner = act.findViewById<Spinner>(R.id.authtype_dropdown)
        assertEquals(View.VISIBLE, spinner.visibility)
        assertEquals(listOf("North", "Central"), List(spinner.adapter.count) { spinner.adapter.getItem(it) })
        // Calls the listener directly, as a user picking the second entry would; position 1 is
        // "Central" with key "user_1234".
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, 1, 1)
        // Empty fields still sign in, because the key comes from the picked dropdown item.
        tapLogin(act, "", "")
        waitFor { top(act) is ManifestFragment }
        assertEquals(Color.parseColor("#2E7D32"), act.appColor)
        assertEquals("user_1234", act.transactionCoordinator.load("login", "manifestAPIKey"))
    }

    @Test
    fun loginScreenPartsFollowTheManifest() {
        val act = loginStart("""{"login": {"authType": "pinID", "pinID": "55", "usernamePlaceholder": "Resident ID",
            "passwordPlaceholder": "PIN", "registerButton": {"buttonText": "Join", "action": "news"},
            "forgotPasswordButton": {"buttonText": "Forgot?"},
            "footer": {"footerImage": "footer.png", "footerImageAction": "contact", "buttons": ["events", "contact", "missing"]}}}""")
        val logo = act.findViewById<ImageView>(R.id.pin_logo)
        // The logo loads asynchronously, so its drawable is awaited.
        waitFor { logo.drawable != null }
        // No primaryHex is set, so the header takes MainManifestFeed's default colour.
        assertEquals(Color.parseColor("#1565C0"), (act.findViewById<View>(R.id.login_text).background as ColorDrawable).color)
        assertEquals("Resident ID", act.findViewById<EditText>(R.id.edit_username).hint)
        assertEquals("PIN", act.findViewById<EditText>(R.id.edit_password).hint)
        // The forgot-password button has text but no action, and it is hidden.
        assertEquals(View.GONE, act.findViewById<View>(R.id.forgot_password).visibility)

        val footer = act.findViewById<LinearLayout>(R.id.footer_buttons)
        val buttons = List(footer.childCount) { footer.getChildAt(it) as Button }
        // The "missing" key names no feature and yields no button; the others show their features'
        // titles.
        assertEquals(listOf("Events", "Contact"), buttons.map { it.text })
        assertEquals(listOf(Color.BLACK, Color.WHITE), buttons.map { it.currentTextColor })

        // Both the register button's action and the footer image's action are feature keys, each
        // opening that feature over the login screen; back returns to it.
        for ((id, title) in listOf(R.id.button_register_card to "News", R.id.footer_image to "Contact")) {
            click(act.findViewById(id))
            assertTrue(top(act) is FeatureFragment)
            assertEquals(title, act.findViewById<TextView>(R.id.toolbar_title).text)
            act.onBackPressed()
        }
        assertEquals("Join", act.findViewById<TextView>(R.id.button_register_text).text)
    }

    @Test
    fun signOutThenRebuildOpensTheLoginScreen() {
        // A separate TransactionCoordinator on the application seeds the cache before start(), so
        // the app launches already signed in.
        val cache = TransactionCoordinator(RuntimeEnvironment.getApplication())
        for ((type, key, value) in listOf(Triple("pinID", "pin", "1234"), Triple("manifestAPI", "manifestAPIKey", "user_1234"))) {
            // One loop runs both cached-credential types; pinID "55" is ignored by the manifestAPI
            // run.
            manifest("""{"login": {"authType": "$type", "pinID": "55"}}""")
            cache.cache("login", key, value)
            val act = start()
            assertTrue(act.isUserLoggedIn())
            act.signOut()
            // signOut removes the cached credential from the shared cache.
            assertNull(cache.load("login", key))
            assertFalse(act.isUserLoggedIn())
            act.rebuild()
            assertTrue(top(act) is PinProtectionFragment)
        }
    }

    @Test
    fun cognitoSignInAndSession() {
        var act = loginStart("""{"login": {"authType": "cognito"}}""")
        tapLogin(act, "resident", "Summer2026")
        // The toast is read without waitFor, so the rejection arrives during the click.
        assertEquals(failure, toast())
        // A sign-in error, unlike an incomplete sign-in, records no LoginFailure.
        assertFalse(AWSPinpointAnalyticsPlugin.events.any { it.startsWith("LoginFailure") })
        tapLogin(act, "resident", "Winter2026")
        waitFor { top(act) is ManifestFragment }
        assertTrue(AWSPinpointAnalyticsPlugin.events.contains("LoginSuccessful|username=resident"))
        // The Cognito session survives a restart without a new sign-in.
        assertTrue(top(start()) is ManifestFragment)

        act.signOut()
        assertTrue(top(start()) is PinProtectionFragment)
    }

    @Test
    fun qrLoginThroughTheCamera() {
        val act = loginStart("""{"login": {"authType": "manifestAPIQR"}}""")
        val qrButton = act.findViewById<View>(R.id.qr_button)
        click(qrButton)
        // Without the camera permission, the first tap only shows a toast.
        assertEquals("Please enable Camera permission to scan codes.", toast())

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        click(qrButton)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The dialog's ScannerView has already opened its camera, and reflection reads the private
        // camera field to feed it a frame.
        val scanner = dialog.findViewById<ScannerView>(R.id.qr_scanner_camera)
        val camera = ScannerView::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(scanner) as Camera
        val size = camera.parameters.previewSize
        // Made square at the preview height, so it fits in the frame's top-left corner when the
        // preview is wider than tall.
        val code = QRCodeWriter().encode("user_1234", BarcodeFormat.QR_CODE, size.height, size.height)
        // An NV21 frame: white, with the code's dark modules in its luminance plane.
        val frame = ByteArray(size.width * size.height * 3 / 2) { -1 }
        // Luminance is row-major: in a 320×240 preview, module (x=5, y=2) is byte 2*320+5 = 645.
        for (y in 0 until code.height) for (x in 0 until code.width) if (code[x, y]) frame[y * size.width + x] = 0
        // Delivers the frame to ScannerView.onPreviewFrame, which decodes "user_1234" and posts
        // the sign-in to the main thread.
        shadowOf(camera).invokePreviewCallback(frame)
        waitFor { top(act) is ManifestFragment }
        // A successful scan also closes the dialog.
        assertFalse(dialog.isShowing)
        assertEquals("user_1234", act.transactionCoordinator.load("login", "manifestAPIKey"))
    }
}
