/*
 * Builds popup screens in the shared list layout: addPopup writes a popup's title and text, and
 * addButton appends a button below them. The plain screen shows one popup from args with a
 * store-page button. The launch-popup screen shows every popup, then records that they have been
 * shown and hands control back to ManifestActivity. Both screens hide the toolbar through
 * usesToolbar.
 */
package com.norvario.core.features.onboarding_popup

import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.PopupObject
import com.norvario.core.utility.OCVArgs

/** A popup screen: its title, text and button, which opens the app's store page. */
open class OnboardingFragment : OCVFragment() {
    override fun setLayoutID() {
        layoutID = R.layout.ocv_list
    }

    protected fun addPopup(popup: PopupObject) {
        // The title is set at 22 sp and the text at 16 sp. A null part is skipped, so a popup with
        // only text adds one view.
        for ((text, size) in listOf(popup.title to 22f, popup.text to 16f)) {
            if (text != null) {
                (findViewById(R.id.list) as LinearLayout).addView(TextView(mAct).apply {
                    this.text = text
                    textSize = size
                })
            }
        }
    }

    protected fun addButton(text: String, onClick: () -> Unit) =
        (findViewById(R.id.list) as LinearLayout).addView(Button(mAct).apply {
            this.text = text
            setOnClickListener { onClick() }
        })

    override fun onViewInflated() {
        val popup = args!!.get("popupObject") as PopupObject
        addPopup(popup)
        addButton(popup.buttonText ?: "Update") {
            // The market scheme with this app's package name opens its store listing.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${mAct.packageName}")))
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, mAct: CoordinatorActivity): BaseFragment =
            create(OnboardingFragment(), mAct, args).apply { usesToolbar = false }
    }
}

/** The manifest's launch popups, with a button that moves on to the home screen. */
class LaunchPopupOnboardingFragment : OnboardingFragment() {
    override fun onViewInflated() {
        // The popups list is cast without a check. Each popup is added in list order, all above
        // the single Continue button.
        @Suppress("UNCHECKED_CAST")
        (args!!.get("popups") as List<PopupObject>).forEach(::addPopup)
        addButton("Continue") {
            mAct.transactionCoordinator.cache("OnboardingLaunchPopup", "hasShown", true)
            (mAct as ManifestActivity).proceedFromLaunchPopup()
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, mAct: CoordinatorActivity): BaseFragment =
            create(LaunchPopupOnboardingFragment(), mAct, args).apply { usesToolbar = false }
    }
}
