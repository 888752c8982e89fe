/*
 * One shared builder makes the toolbar's settings icon and the dialog it opens.
 * buildSettingsWidget is static but routes taps to the shared instance, so setActivity must run
 * before the first tap, and setParser before the sign-out button can appear. The dialog offers
 * every appearance mode, stored in the transaction cache, and offers sign out when the current
 * manifest has a login.
 */
package com.norvario.core.manifest.builders

import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.dialog.OCVDialog
import com.norvario.core.features.weather.AppearanceUnits
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.manifest.ManifestParser

/** Builds the widgets that the manifest asks for. */
class ManifestBuilder private constructor() {
    private var activity: ManifestActivity? = null
    private var parser: ManifestParser? = null

    fun setActivity(activity: ManifestActivity) {
        this.activity = activity
    }

    fun setParser(parser: ManifestParser) {
        this.parser = parser
    }

    /** The settings dialog: the four appearance modes, and sign out when the app has a login. */
    private fun showSettings(act: ManifestActivity) {
        val dialog = OCVDialog(act)
        val list = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
        for (mode in AppearanceUnits.values()) {
            list.addView(Button(act).apply {
                text = mode.name
                setOnClickListener {
                    // The enum is Serializable, so the mode can be cached as it is. The dialog
                    // closes before the weather views are rebuilt.
                    act.transactionCoordinator.cache("Weather", "Appearance", mode)
                    dialog.dismiss()
                    act.rebuildWeather(mode)
                }
            })
        }
        // Without a parser or a manifest the check sees null, so no sign-out button is shown.
        if (parser?.appManifest?.login != null) {
            list.addView(Button(act).apply {
                text = "Sign out"
                setOnClickListener {
                    dialog.dismiss()
                    act.signOut()
                    act.rebuild()
                }
            })
        }
        dialog.setContentView(list)
        dialog.show()
    }

    companion object {
        private val instance = ManifestBuilder()

        @JvmStatic
        fun getInstance() = instance

        /**
         * The settings widget: the toolbar icon tinted with hex, size dp square, margin dp from the
         * toolbar's end. A tap opens the settings of the builder's activity.
         */
        @JvmStatic
        fun buildSettingsWidget(mAct: CoordinatorActivity, hex: String, icon: ImageView, size: Int, margin: Int): View =
            ImageView(mAct).apply {
                // A new drawable is made from the icon's constant state and mutated, so tinting
                // this view leaves the given icon's drawable alone. The icon must have a drawable
                // with a constant state.
                setImageDrawable(icon.drawable.constantState!!.newDrawable().mutate())
                setColorFilter(Color.parseColor(hex))
                // Sizes are dp turned into pixels: size 24 at density 2.0 gives a 48-pixel square.
                layoutParams = RelativeLayout.LayoutParams(mAct.getDP(size), mAct.getDP(size)).apply {
                    addRule(RelativeLayout.ALIGN_PARENT_END)
                    addRule(RelativeLayout.CENTER_VERTICAL)
                    marginEnd = mAct.getDP(margin)
                }
                setOnClickListener { instance.showSettings(instance.activity!!) }
            }
    }
}
