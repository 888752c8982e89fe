/*
 * Shows a login screen set up from the manifest's login section and sends a tap on the login card
 * to one of four checks, chosen by authType: Amplify Cognito sign-in, a manifest API key built
 * from the username and password (or scanned from a QR code), a key picked from a dropdown, or a
 * server PIN check. Each check ends in loginSuccess or loginFailure, and both toast the result.
 * Success runs the onSuccess delegate given to newInstance. Failure restores the button so the
 * user can try again. setupViews must run before any check, because it assigns the lateinit button
 * views and the pinID that the callbacks use.
 */
package com.norvario.core.features.app_pin_protection

import android.app.Dialog
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import com.amplifyframework.analytics.AnalyticsEvent
import com.amplifyframework.core.Amplify
import com.bumptech.glide.Glide
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.features.push_3.Push3Handler
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.models.FeatureObject
import com.norvario.core.transactions.Delegate
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.OCVArgs

import de.evtevio.scanner.ScannerView

class PinProtectionFragment : OCVFragment()
{
    /**
     * Label and spinner inside the login card. A tap swaps them to show progress, and loginFailure
     * swaps them back. They are assigned in setupViews, so a failure callback that runs before
     * setupViews would throw.
     */
    private lateinit var buttonText: TextView
    private lateinit var buttonLoad: ProgressBar
    /**
     * Set from authType on every login tap. loginSuccess and loginFailure read it to decide
     * whether to record Amplify analytics events, so the QR path keeps whatever value the last tap
     * left.
     */
    private var cognito: Boolean = false
    private var manifestAPI: Boolean = false
    lateinit var myFragment: BaseFragment
    lateinit var onSuccess: Delegate
    /**
     * True when authType is "manifestAPIDropdown". It is set once in setupViews, unlike the two
     * flags above, which each tap recomputes.
     */
    private var manifestDropdown: Boolean = false
    /**
     * Read from the "pinID" argument in setupViews and appended to the body of the PIN check
     * request.
     */
    private var pinID: String = ""

    /**
     * Public so that PinQrReturnDelegate can pass the same messages to loginSuccess and
     * loginFailure.
     */
    var successText: String =  "Sign in successful."
    var failureText: String =  "Sign in unsuccessful, please check your credentials."


    /**
     * The views exist at this point, so setupViews can look them up.
     */
    override fun onViewInflated()
    {
        setupViews()
    }

    companion object {
        /**
         * Stores the args as a serializable Bundle entry under "args" and hides the toolbar. It
         * keeps onSuccess on the fragment so loginSuccess can call it, and sets myFragment to the
         * fragment itself.
         */
        @JvmStatic fun newInstance(args: OCVArgs, mAct: CoordinatorActivity, onSuccess: Delegate) : BaseFragment {
            val fragment = PinProtectionFragment()
            fragment.mAct = mAct
            val data = Bundle()
            data.putSerializable("args", args)
            fragment.arguments = data
            fragment.usesToolbar = false

            fragment.onSuccess = onSuccess
            fragment.myFragment = fragment
            return fragment
        }
    }

    /**
     * A null or blank username fails at once and sends no request. Otherwise the body
     * "password/pinID" is posted; for example, password "1234" and pinID "abc" send "1234/abc". A
     * response containing "PIN verified" caches the PIN under login/pin and succeeds. Any other
     * response is a plain failure, and a transport error is a failure flagged as an error.
     */
    private fun controlPanelSignIn(myUsername: String?, myPassword: String) {
        if (myUsername != null && myUsername != "") {
            mAct.apiCoordinator.POST("https://api.appvendor.example/apps/pin/check/", "$myPassword/$pinID", object: ReturnDelegate<String> {
                override fun receive(value: String) {
                    if (value.contains("PIN verified")) {
                        mAct.transactionCoordinator.cache("login", "pin", myPassword)
                        loginSuccess(successText, myUsername)
                    }
                    else {
                        loginFailure(failureText, myUsername, false)
                    }
                }

                override fun error(error: String) {
                    loginFailure(failureText, myUsername, true)
                }
            })
        }
        else {
            loginFailure(failureText, myUsername, false)
        }
    }

    /**
     * Sign-in counts as success only when Amplify reports it complete, and an incomplete result is
     * treated as a plain failure. The error callback and any exception thrown while starting the
     * call are flagged as errors, so analytics and channel deregistration are skipped.
     */
    private fun authenticateSignIn(username:  String, password: String)
    {
        try {
            Log.i("Amplify.Auth", "Authenticate Sign IN Called")
            Amplify.Auth.signIn(
                    username,
                    password, {
                Log.i("Amplify.Auth", if (it.isSignInComplete) "Sign in succeeded" else "Sign in not complete")
                Log.i("Amplify.Auth", it.toString())
                if (it.isSignInComplete) {
                    loginSuccess(successText, username)
                }
                else {
                    loginFailure(failureText, username, false)
                }
            },
                    {
                        Log.e("Amplify.Auth", "Sign in Error: $it")
                        loginFailure(failureText, username, true)
                    }
            )
        }
        catch (e: Exception) {
            loginFailure("There was an issue setting up authentication, please try again later.", username, true)
            Log.e("Amplify.Auth", e.message!!)
        }
    }

    /**
     * The key sent to the parser is the username and password joined by an underscore; for
     * example, "amy" and "1234" give "amy_1234". On success the key is cached under
     * login/manifestAPIKey, and the app color, theme and status bar are taken from the newly
     * parsed manifest.
     */
    private fun manifestAPISignIn(username:  String, password: String)
    {
        val parser = (mAct as ManifestActivity).parser
        parser.parseManifestAPILogin("${username}_$password", object : ReturnDelegate<String>
        {
            override fun receive(value: String) {
                    // The theme, status bar and toast work all touch views, so it is posted to the
                    // UI thread.
                    mAct.runOnUiThread {
                        mAct.transactionCoordinator.cache("login", "manifestAPIKey", "${username}_$password")
                        mAct.appColor = Color.parseColor(parser.appManifest!!.primaryHex)
                        mAct.setTheme()
                        // The status bar color changes only when the manifest supplies a non-empty
                        // iosStatusBarBackgroundHex; otherwise the current color stays.
                        if (!mAct.isNullOrEmpty(parser.appManifest!!.iosStatusBarBackgroundHex)) {
                            mAct.setStatusBarColor(Color.parseColor(parser.appManifest!!.iosStatusBarBackgroundHex))
                        }
                        loginSuccess(successText, username)
                    }
            }
            override fun error(error: String) {
                loginFailure(failureText, username, false)
            }
        })
    }

    /**
     * Follows the same flow as manifestAPISignIn, but the key is the dropdown item's key as is,
     * and that key is also the username reported to analytics.
     */
    private fun manifestAPIDropDown(key: String)
    {
        val parser = (mAct as ManifestActivity).parser
        parser.parseManifestAPILogin(key, object : ReturnDelegate<String>
        {
            override fun receive(value: String) {
                mAct.runOnUiThread {
                    mAct.transactionCoordinator.cache("login", "manifestAPIKey", key)
                    mAct.appColor = Color.parseColor(parser.appManifest!!.primaryHex)
                    mAct.setTheme()
                    if (!mAct.isNullOrEmpty(parser.appManifest!!.iosStatusBarBackgroundHex)) {
                        mAct.setStatusBarColor(Color.parseColor(parser.appManifest!!.iosStatusBarBackgroundHex))
                    }
                    loginSuccess(successText, key)
                }
            }

            override fun error(error: String) {
                loginFailure(failureText, "User", false)
            }
        })
    }

    /**
     * Toasts the message, records a LoginSuccessful event only for Cognito logins, then hands
     * control back through onSuccess. The button is not reset here.
     */
    fun loginSuccess(message: String, username: String?) {
        mAct.displayToast(message)

        if (cognito) {
            val event = AnalyticsEvent.builder()
                    .name("LoginSuccessful")
                    .addProperty("username", username ?: "No User ID Provided")
                    .build()

            Amplify.Analytics.recordEvent(event)
        }

        onSuccess.execute()
    }

    /**
     * Toasts the message and shows the button label again in place of the spinner. The error flag
     * separates a rejected login (false) from a failed request or setup (true). Only a rejected
     * login records a LoginFailure event for Cognito and deregisters all push channels; any
     * exception from deregistration is printed and swallowed.
     */
    fun loginFailure(message: String, username: String?, error: Boolean) {
        mAct.displayToast(message)
        buttonText.visibility = View.VISIBLE
        buttonLoad.visibility = View.INVISIBLE
        if (!error) {
            if (cognito) {
                val event = AnalyticsEvent.builder()
                        .name("LoginFailure")
                        .addProperty("username", username ?: "No User ID Provided")
                        .build()
                Amplify.Analytics.recordEvent(event)
            }
            try{
                Push3Handler.deregisterAllChannels(mAct)
            }
            catch(e: Exception){
                e.printStackTrace()
            }
        }
    }

    override fun onResume() {
        // Pan mode keeps the focused field visible by shifting the window, rather than resizing
        // the layout, when the keyboard opens.
        mAct.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        super.onResume()
    }

    private fun setupViews()
    {
        val loginText = findViewById(R.id.login_text) as TextView
        val username = findViewById(R.id.edit_username) as EditText
        val password = findViewById(R.id.edit_password) as EditText
        val authtypeDropDown = findViewById(R.id.authtype_dropdown) as Spinner
        val loginColor = findViewById(R.id.button_login_color) as ConstraintLayout
        val logo = findViewById(R.id.pin_logo) as ImageView
        val loginCard = findViewById(R.id.button_login_card) as CardView
        buttonText = loginCard.findViewById(R.id.button_login_text) as TextView
        buttonLoad = loginCard.findViewById(R.id.button_login_spinner) as ProgressBar

        val manifest = (mAct as ManifestActivity).manifest
        // "pinID" must be a String in the args, otherwise this line throws.
        pinID = args!!.get("pinID") as String
        // Without a login section the method stops here, leaving the logo, the colors and the
        // login card's click handler unset.
        val login = manifest.login ?: return

        //If logoUrl is supplied, load the url. Otherwise load default.
        if (login.logoUrl != null && login.logoUrl != "") {
            Glide.with(mAct).load(login.logoUrl).into(logo)
        }
        else {
            Glide.with(mAct).load(resources.getDrawable(R.drawable.splashImage)).into(logo)
        }

        loginText.setBackgroundColor(Color.parseColor(manifest.primaryHex))
        loginColor.setBackgroundColor(Color.parseColor(manifest.primaryHex))

        // Placeholders and button texts from the manifest replace the layout defaults only when
        // they are non-empty.
        if (login.usernamePlaceholder != null && login.usernamePlaceholder != "") {
            username.hint = login.usernamePlaceholder
        }

        if (login.passwordPlaceholder != null && login.passwordPlaceholder != "") {
            password.hint = login.passwordPlaceholder
        }

        // The register card becomes visible only when an action is set, and a tap on it runs the
        // manifest feature named by that action.
        if (login.registerButton != null) {
            val registerCard = findViewById(R.id.button_register_card) as CardView
            val registerButton = login.registerButton!!
            if (registerButton.buttonText != null && registerButton.buttonText != "") {
                registerCard.findViewById<TextView>(R.id.button_register_text).text = registerButton.buttonText
            }

            if (registerButton.action != null && registerButton.action != "") {
                registerCard.setOnClickListener {
                    val feature: FeatureObject = manifest.features[registerButton.action] as FeatureObject
                    ManifestActionRunner.getInstance(mAct)!!.runFeature(manifest, feature)
                }
                registerCard.visibility = View.VISIBLE
            }

        }

        if (login.forgotPasswordButton != null) {
            val forgotPass = findViewById(R.id.forgot_password) as TextView
            val forgotPassButton = login.forgotPasswordButton!!
            if (forgotPassButton.buttonText != null && forgotPassButton.buttonText != "") {
                forgotPass.text = forgotPassButton.buttonText
            }
            if (forgotPassButton.action != null && forgotPassButton.action != "") {
                forgotPass.setOnClickListener {
                    val feature: FeatureObject = manifest.features[forgotPassButton.action] as FeatureObject
                    ManifestActionRunner.getInstance(mAct)!!.runFeature(manifest, feature)
                }
                forgotPass.visibility = View.VISIBLE
            }
        }

        // The footer image shows only when its URL is non-empty. Its tap is ignored when the named
        // feature is not in the manifest.
        if (login.footer != null) {
            val footer = login.footer
            if (!mAct.isNullOrEmpty(footer!!.footerImage)) {
                val footerImage = findViewById(R.id.footer_image) as ImageView
                footerImage.visibility = View.VISIBLE
                Glide.with(mAct).load(footer.footerImage).into(footerImage)
                if (!mAct.isNullOrEmpty(footer.footerImageAction)) {
                    footerImage.setOnClickListener {
                        val feature = manifest.features[footer.footerImageAction]
                        if (feature != null) {
                            ManifestActionRunner.getInstance(mAct)!!.runFeature(manifest, feature)
                        }
                    }
                }
            }
            // Each footer button name becomes a button through buildFooterButton, which skips
            // names that have no matching feature.
            if (footer.buttons != null) {
                for (button in footer.buttons!!) {
                    buildFooterButton(button)
                }
            }
        }

        // Holds the dropdown choice that the login tap reads. It stays null unless authType is
        // "manifestAPIDropdown".
        var selectedItem: String? = null
        // QR mode adds a scan button next to the normal fields; the typed fields still sign in
        // through manifestAPISignIn.
        if (login.authType == "manifestAPIQR") {
            val qrButton = findViewById(R.id.qr_button) as ImageView
            qrButton.visibility = View.VISIBLE
            qrButton.setOnClickListener {
                // 37 is the camera permission request
                if (mAct.permissionCoordinator.requestPermissionWithForce(37))
                {
                    val dialog = Dialog(mAct, R.style.OCVAlertDialog)
                    val view = scannerView()
                    val scannerView = view.findViewById<ScannerView>(R.id.qr_scanner_camera)
                    view.findViewById<View>(R.id.qr_scanner_dismiss).setOnClickListener {
                        dialog.dismiss()
                    }

                    view.findViewById<CardView>(R.id.qr_scanner_container).setCardBackgroundColor(mAct.appColor)
                    view.findViewById<TextView>(R.id.qr_scanner_header).setTextColor(Color.parseColor(mAct.contrastColorHex))

                    dialog.setContentView(view)
                    dialog.show()
                    // The decoded text is used directly as the manifest API key, and
                    // PinQrReturnDelegate caches it and reports the result.
                    scannerView.setOnDecodedCallback {
                        mAct.displayToast("Scan Successful, Logging In")
                        dialog.dismiss()
                        val parser = (mAct as ManifestActivity).parser
                        parser.parseManifestAPILogin(it, PinQrReturnDelegate(this, it, parser))
                    }
                    // Scanning starts only after the dialog is shown and the callback is set, so
                    // any decode that arrives is handled.
                    scannerView.startScanning()
                }
                else {
                    mAct.displayToast("Please enable Camera permission to scan codes.")
                }
            }
        }

        manifestDropdown = login.authType == "manifestAPIDropdown"
        if (manifestDropdown) {
            // The first item's key is the default, so tapping login without touching the dropdown
            // uses that key.
            selectedItem = login.dropdownItems?.get(0)?.key
            username.visibility = View.GONE
            password.visibility = View.GONE
            authtypeDropDown.visibility = View.VISIBLE
            // With the fields gone, the login card's top is reattached to the dropdown's bottom so
            // the card sits directly under it.
            val constraintLayout = findViewById(R.id.pin_protection_constraint) as ConstraintLayout
            val constraintSet = ConstraintSet()
            constraintSet.clone(constraintLayout)
            constraintSet.connect(loginCard.id, ConstraintSet.TOP, authtypeDropDown.id, ConstraintSet.BOTTOM)
            constraintSet.applyTo(constraintLayout)
            authtypeDropDown.adapter = DropdownSpinnerAdapter(login.dropdownItems!!, this, mAct, R.layout.dropdown_spinner_item)
            authtypeDropDown.onItemSelectedListener = DropdownSelectionListener(authtypeDropDown, login.dropdownItems!!) {
                selectedItem = it
            }
        }

        // The type flags are recomputed on each tap. The when branches are checked in order, so
        // cognito takes precedence over the manifest API types, and any unmatched authType falls
        // through to the PIN check.
        loginCard.setOnClickListener {
            mAct.hideKeyboard()

            buttonText.visibility = View.INVISIBLE
            buttonLoad.visibility = View.VISIBLE
            // Only the username is trimmed, so " amy " becomes "amy"; spaces in the password are
            // kept.
            val myPassword = "" + password.text
            val myUsername = "" + username.text.trim()
            cognito = login.authType == "cognito"
            // "manifestAPIQR" also signs in here with the typed username and password.
            manifestAPI = login.authType == "manifestAPI" || login.authType == "manifestAPIQR"
            when {
                cognito -> {
                    Amplify.Analytics.enable()
                    authenticateSignIn(myUsername, myPassword)
                }
                manifestAPI -> {
                    manifestAPISignIn(myUsername, myPassword)
                }
                manifestDropdown -> {
                    manifestAPIDropDown(selectedItem!!)
                }
                else -> {
                    controlPanelSignIn(myUsername, myPassword)
                }
            }
        }
    }

    /**
     * Builds one full-width button for a manifest feature, with 8 dp side margins and 6 dp top and
     * bottom margins.
     */
    private fun buildFooterButton(button: String)
    {
        val manifest = (mAct as ManifestActivity).manifest
        val feature = manifest.features[button] ?: return
        val footerButtons = findViewById(R.id.footer_buttons) as LinearLayout
        val buttonNew = Button(mAct)
        buttonNew.setBackgroundResource(R.drawable.rounded_white)
        val params = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.setMargins(mAct.getDP(8), mAct.getDP(6), mAct.getDP(8), mAct.getDP(6))
        buttonNew.layoutParams = params
        buttonNew.text = feature.title
        val background = buttonNew.background
        // The feature's backgroundHex tints the rounded background, falling back to the manifest's
        // primary color. The text is black on light colors and white otherwise.
        val hexColor = Color.parseColor(feature.backgroundHex ?: manifest.primaryHex)
        background.colorFilter = PorterDuffColorFilter(hexColor, PorterDuff.Mode.SRC_ATOP)
        buttonNew.setTextColor(Color.parseColor(if (mAct.isLightColor(hexColor)) "#000000" else "#ffffff"))
        buttonNew.setOnClickListener { ManifestActionRunner.getInstance(mAct)!!.runFeature(manifest, feature) }
        footerButtons.addView(buttonNew)
    }

    private fun scannerView(): View {
        // Inflated without a parent because the view becomes the dialog's content.
        return LayoutInflater.from(mAct).inflate(R.layout.qr_code_scanner_no_code, null, false)
    }

    override fun setLayoutID() {
        layoutID = R.layout.whole_app_pin_protection
    }

    /**
     * Left empty; taps are handled by listeners set in setupViews.
     */
    override fun onClick(view: View) {

    }
}
