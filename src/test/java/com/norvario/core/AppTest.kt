/*
 * Base class for Robolectric tests that drive the whole app against StubServer. Each test resets
 * the shared state first. manifest() edits the served manifest before start() launches the
 * activity and waits for its first screen. Calling start() again closes the previous activity,
 * which mirrors a restart. waitFor interleaves idling the main looper with short sleeps, so both
 * posted work and background requests can finish before assertions.
 */
package com.norvario.core

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import com.amplifyframework.analytics.pinpoint.AWSPinpointAnalyticsPlugin
import com.amplifyframework.core.Amplify
import com.google.gson.JsonParser
import com.norvario.core.base.BaseFragment
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.MessageModel
import com.norvario.stubs.StubServer
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** Runs the app in Robolectric against the stubs/ server. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun resetStandIns() {
        StubServer.start()
        AWSPinpointAnalyticsPlugin.events.clear()
        runCatching { Amplify.Auth.signOut({}, {}) }
        // The default night mode is process-wide, and tests that change appearance would otherwise
        // leak it into later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    /** Closes the app, as a restart or the end of a test does. */
    @After
    fun close() {
        // The isInitialized check lets close() run after tests that never started the app, and
        // lets start() call it before the first launch.
        if (::controller.isInitialized) controller.pause().stop().destroy()
    }

    /** Replaces members of the app's manifest on the server with those of the JSON. */
    fun manifest(json: String) {
        val app = StubServer.data.getAsJsonObject("apps").getAsJsonObject("norvario-core")
        // add replaces whole top-level members. Passing {"login": {...}} swaps the entire login
        // block, while keys not named, such as features, keep their served values.
        JsonParser.parseString(json).asJsonObject.entrySet().forEach { (key, value) -> app.add(key, value) }
    }

    lateinit var controller: ActivityController<ManifestActivity>

    /** Starts the app as the launcher does, with the push if one is given, and waits until a screen is open. */
    fun start(push: MessageModel? = null): ManifestActivity {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // The push travels as the "message" extra, the same key PushTest uses for a newIntent to a
        // running activity.
        if (push != null) launch.putExtra("message", push)
        // Tears down any earlier activity first, so repeated start() calls act as app restarts
        // that keep cached data.
        close()
        controller = Robolectric.buildActivity(ManifestActivity::class.java, launch).setup()
        // The controller holds the activity that a night mode change recreates.
        waitFor { controller.get().fragmentCoordinator.fragStack.isNotEmpty() }
        return controller.get()
    }

    fun waitFor(condition: () -> Boolean) {
        // Up to 500 rounds of idle, check and 10 ms sleep, which is about five seconds of sleeping
        // before the test fails.
        repeat(500) {
            // Idling before the check runs work posted to the main thread, such as ScannerView
            // delivering its decode.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("Timed out")
    }

    /**
     * Throws NoSuchElementException when the fragment stack is empty.
     */
    fun top(act: ManifestActivity): BaseFragment = act.fragmentCoordinator.fragStack.last()

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun click(view: View) {
        view.performClick()
        // Idles so handlers posted by the click have run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()
}
