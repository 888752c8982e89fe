/*
 * Checks what a start does with the served manifest: caches and settings, the home screen as a
 * feature list or a tab bar, and the opening screens for openToFeature, a forced update and launch
 * popups. It also covers rebuilds after an appearance or manifest change and the single-feature
 * toolbar's appearance dialog. Each test edits the manifest through AppTest.manifest before
 * start(), so every scenario is one launch.
 */
package com.norvario.core

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatDelegate
import com.amplifyframework.analytics.pinpoint.AWSPinpointAnalyticsPlugin
import com.bugsnag.android.Bugsnag
import com.norvario.core.features.onboarding_popup.LaunchPopupOnboardingFragment
import com.norvario.core.features.onboarding_popup.OnboardingFragment
import com.norvario.core.features.push_3.Push3Handler
import com.norvario.core.features.weather.AppearanceUnits
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.manifest.ManifestFragment
import com.norvario.core.manifest.ManifestTabFragment
import com.norvario.core.manifest.runners.FeatureFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class ManifestTest : AppTest() {
    private fun buttons(act: ManifestActivity) =
        top(act).requireView().findViewById<LinearLayout>(R.id.list).let { list -> List(list.childCount) { list.getChildAt(it) } }.filterIsInstance<Button>()

    @Test
    fun startAppliesCacheSettingsAndManifest() {
        manifest("""{"primaryHex": "#00897B"}""")
        val act = start()
        assertTrue(Bugsnag.isStarted())
        // The event value is the package name and version, as AnalyticsManager.openApp builds it.
        assertTrue(AWSPinpointAnalyticsPlugin.events.contains("OpenApp|version=com.norvario.core 4.1.2"))
        // Location permissions are asked on the first start.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            shadowOf(act).lastRequestedPermission.requestedPermissions.toList())
        assertEquals(Color.parseColor("#00897B"), act.appColor)
        assertEquals("#FFFFFF", act.contrastColorHex)
        assertEquals(Color.parseColor("#0D47A1"), act.window.statusBarColor)

        // Permissions are asked once; the cached appearance is applied at the next start.
        act.transactionCoordinator.cache("Weather", "Appearance", AppearanceUnits.DARK)
        // The second start asks for no permission and applies the cached dark appearance.
        assertNull(shadowOf(start()).lastRequestedPermission)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun homeIsTheFeaturesOrTheTabBar() {
        // Without a tabBar, home lists every feature in the manifest's order.
        assertEquals(listOf("News", "Events", "Contact"), buttons(start().also { assertTrue(top(it) is ManifestFragment) }).map { it.text })
        manifest("""{"tabBar": ["contact", "news"]}""")
        val act = start()
        assertTrue(top(act) is ManifestTabFragment)
        // The tab bar shows its keys in tabBar order, not in the order of the features map.
        assertEquals(listOf("Contact", "News"), buttons(act).map { it.text })
        click(buttons(act)[0])
        assertTrue(top(act) is FeatureFragment)
        assertTrue(AWSPinpointAnalyticsPlugin.events.contains("OpenFeature|name=contact"))
    }

    @Test
    fun openToFeatureOpensThatFeature() {
        manifest("""{"openToFeature": "events"}""")
        val act = start()
        // openToFeature opens that feature over home at start, and its title fills the toolbar.
        assertTrue(top(act) is FeatureFragment)
        assertEquals("Events", text(act.window.decorView, R.id.toolbar_title))
    }

    @Test
    fun forcedUpdateOpensTheStore() {
        manifest("""{"showForcedUpdatePopup": true}""")
        val act = start()
        assertTrue(top(act) is OnboardingFragment)
        // The forced-update screen has exactly one button, and single() fails otherwise.
        click(buttons(act).single())
        val store = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        // The store link is the market URI for the app's package.
        assertEquals("market://details?id=com.norvario.core", store.dataString)
    }

    @Test
    fun launchPopupShowsOnceThenHome() {
        manifest("""{"launchPopups": [{"popupType": "onboarding", "popupShowOnce": true, "title": "Welcome"}]}""")
        var act = start()
        assertTrue(top(act) is LaunchPopupOnboardingFragment)
        click(buttons(act).single())
        // Dismissing a show-once popup records hasShown, so the next start skips it.
        assertEquals(true, act.transactionCoordinator.load("OnboardingLaunchPopup", "hasShown"))
        assertTrue(top(act) is ManifestFragment)
        // The popup is replaced by home rather than left beneath it.
        assertEquals(1, act.fragmentCoordinator.fragStack.size)
        act = start()
        assertTrue(top(act) is ManifestFragment)
    }

    @Test
    fun rebuildsAndSafeClose() {
        val act = start()
        act.rebuildWeather(AppearanceUnits.LIGHT)
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        // After rebuildWeather the stack holds two screens, with home on top.
        assertEquals(2, act.fragmentCoordinator.fragStack.size)
        assertTrue(top(act) is ManifestFragment)

        // Registers a channel so the manifest rebuild can be seen to clear it.
        Push3Handler.registerHiddenChannelList(act, listOf("roads"))
        manifest("""{"tabBar": ["news"]}""")
        act.rebuildNewManifest()
        // The stack empties while the new manifest loads, so the test waits for it to refill.
        waitFor { act.fragmentCoordinator.fragStack.isNotEmpty() }
        assertTrue(Push3Handler.registeredChannels(act).isEmpty())
        // The new tabBar takes effect without a restart.
        assertTrue(top(act) is ManifestTabFragment)

        act.safeClose()
        // safeClose records in the cache that Amplify is configured.
        assertEquals(true, act.transactionCoordinator.load("Amplify", "Configured"))
    }

    @Test
    fun singleFeatureToolbarHoldsTheSettingsWidget() {
        val act = start()
        act.setSingleFeatureToolbar(act, "News")
        val bar = act.findViewById<RelativeLayout>(R.id.toolbar_relative)
        assertEquals("News", text(bar, R.id.toolbar_title))
        // The right-hand toolbar slot is hidden on a single-feature screen.
        assertEquals(View.INVISIBLE, act.findViewById<View>(R.id.toolbar_right).visibility)
        // The settings widget is the toolbar layout's last child.
        click(bar.getChildAt(bar.childCount - 1))
        val modes = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout
        // The dialog offers four appearance modes in this order.
        assertEquals(listOf("LIGHT", "DARK", "AUTO", "SYSTEM"), List(modes.childCount) { (modes.getChildAt(it) as Button).text })
        // Choosing LIGHT both caches the appearance and switches night mode at once.
        click(modes.getChildAt(0))
        assertEquals(AppearanceUnits.LIGHT, act.transactionCoordinator.load("Weather", "Appearance"))
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }
}
