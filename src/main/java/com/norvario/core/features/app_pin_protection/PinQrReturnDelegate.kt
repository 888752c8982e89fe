/*
 * Handles the result of parsing a scanned QR key. On success it caches the key, applies the parsed
 * manifest's colors on the UI thread and calls the fragment's loginSuccess. On error it calls
 * loginFailure as a rejected login.
 */
package com.norvario.core.features.app_pin_protection

import android.graphics.Color

import com.norvario.core.manifest.ManifestParser
import com.norvario.core.transactions.ReturnDelegate

class PinQrReturnDelegate(private val fragment: PinProtectionFragment, private val qrDecoded: String, private val parser: ManifestParser): ReturnDelegate<String> {
    override fun receive(value: String) {
        fragment.mAct.runOnUiThread {
            fragment.mAct.transactionCoordinator.cache("login", "manifestAPIKey", qrDecoded)
            fragment.mAct.appColor = Color.parseColor(parser.appManifest!!.primaryHex)
            fragment.mAct.setTheme()
            if (!fragment.mAct.isNullOrEmpty(parser.appManifest!!.iosStatusBarBackgroundHex)) {
                fragment.mAct.setStatusBarColor(Color.parseColor(parser.appManifest!!.iosStatusBarBackgroundHex))
            }
            // A scan supplies no username, so an empty string is reported.
            fragment.loginSuccess(fragment.successText, "")
        }
    }

    override fun error(error: String) {
        fragment.loginFailure(fragment.failureText, "", false)
    }
}
