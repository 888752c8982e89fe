/*
 * Checks push handling and the features tied to it: the all-in-one key login, department push
 * channels, a push that opens a feature or the push history, and delivery of a picked image to the
 * activity's delegate. Pushes reach the app either as the launch intent's "message" extra or
 * through a newIntent to the running activity.
 */
package com.norvario.core

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import com.amplifyframework.analytics.pinpoint.AWSPinpointAnalyticsPlugin
import com.norvario.core.features.all_in_one.AllInOneDepartment
import com.norvario.core.features.all_in_one.AllInOneFragment
import com.norvario.core.features.push_3.Push3Handler
import com.norvario.core.features.push_3.PushHistoryFragment
import com.norvario.core.manifest.ManifestFragment
import com.norvario.core.manifest.runners.FeatureFragment
import com.norvario.core.models.MessageModel
import com.norvario.core.transactions.ValueDelegate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PushTest : AppTest() {
    /**
     * A null title leaves manifestOpen unset, making a push that carries only its ID.
     */
    private fun push(pushID: String, title: String?) = MessageModel().apply {
        this.pushID = pushID
        if (title != null) manifestOpen = MessageModel.OpenItem().apply { this.title = title }
    }

    @Test
    fun allInOneKeyLogsInAndIsUsedAtTheNextStart() {
        manifest("""{"login": {"authType": "allInOnePublicSearchOnly", "emptySearchPlaceholderText": "Search departments"}}""")
        var act = start()
        // The all-in-one screen's list holds the key field at index 0 and its submit button at
        // index 1.
        val list = top(act).requireView().findViewById<LinearLayout>(R.id.list)
        assertTrue(top(act) is AllInOneFragment)
        val key = list.getChildAt(0) as EditText
        assertEquals("Search departments", key.hint)
        val badKey = "Could not verify the key. Please try again."
        key.setText("nowhere")
        click(list.getChildAt(1))
        waitFor { toast() == badKey }
        // After a rejected key the loading view is hidden, and no screen has been pushed.
        assertEquals(View.GONE, act.findViewById<View>(R.id.loading).visibility)
        assertEquals(1, act.fragmentCoordinator.fragStack.size)
        key.setText("harbor")
        click(list.getChildAt(1))
        waitFor { top(act) is ManifestFragment }
        assertEquals("Successfully logged in, please wait.", toast())
        // The successful key is recorded as "harbor|menu" in the OpenFeature event.
        assertTrue(AWSPinpointAnalyticsPlugin.events.contains("OpenFeature|name=harbor|menu"))
        assertEquals("harbor", act.transactionCoordinator.load("manifest", "allInOnePublicKey"))

        act = start()
        assertTrue(top(act) is ManifestFragment)
        // At the next start the cached key's manifest is used, and its first feature is "Tides".
        assertEquals("Tides", (top(act).requireView().findViewById<LinearLayout>(R.id.list).getChildAt(0) as Button).text)

        // A cached key the server rejects sends the next start back to the key screen with the
        // same toast.
        act.transactionCoordinator.cache("manifest", "allInOnePublicKey", "nowhere")
        assertTrue(top(start()) is AllInOneFragment)
        assertEquals(badKey, toast())
    }

    @Test
    fun departmentPushChannels() {
        val act = start()
        val department = AllInOneDepartment("d1")
        act.attachPushChannelNameToDepartment(department, "roads")
        // Registering uses the channel name attached to the department; "roads" becomes the only
        // registered channel.
        act.addPushRegistration(department)
        assertEquals(listOf("roads"), Push3Handler.registeredChannels(act))
        assertEquals(true, department.isPushRegistered.value)
        // A department with no attached channel name fails to register and shows an error toast.
        act.addPushRegistration(AllInOneDepartment("d2"))
        assertEquals("There was an error registering for the channel", toast())
    }

    @Test
    fun coldPushWaitsForTheManifestThenRunsItsFeature() {
        // The push comes with the launch, so its feature opens only once the manifest has loaded.
        val act = start(push("p1", "Road works"))
        waitFor { top(act) is FeatureFragment }
        // The pushed feature sits above home.
        assertEquals(2, act.fragmentCoordinator.fragStack.size)
        // The toolbar shows the OpenItem's title.
        assertEquals("Road works", act.findViewById<TextView>(R.id.toolbar_title).text)
        assertTrue(AWSPinpointAnalyticsPlugin.events.contains("OpenFeature|name=push|p1|opened"))
    }

    @Test
    fun pushWithOnlyAnIdOpensTheHistory() {
        // Runs with an analyticsOverride of pushHistory and with none, expecting the recorded name
        // to follow the override or default to "pushHistory".
        for ((override, analyticsID) in listOf("{\"pushHistory\": \"notifications\"}" to "notifications", "null" to "pushHistory")) {
            manifest("""{"analyticsOverride": $override}""")
            val act = start()
            // Delivers the push to the already-running activity through newIntent.
            controller.newIntent(Intent().putExtra("message", push("p2", null)))
            waitFor { top(act) is PushHistoryFragment }
            val list = top(act).requireView().findViewById<LinearLayout>(R.id.list)
            // The history entries load asynchronously, so the list's two children are awaited.
            waitFor { list.childCount == 2 }
            assertTrue((list.getChildAt(0) as TextView).text.startsWith("Storm warning"))
            assertTrue(AWSPinpointAnalyticsPlugin.events.contains("OpenFeature|name=$analyticsID"))
        }
    }

    @Test
    fun pickedImageReachesTheDelegate() {
        val act = start()
        var picked: Uri? = null
        // Both ValueDelegate overloads must be implemented; only the with-value one is used here.
        act.imageDelegate = object : ValueDelegate<Uri?> {
            override fun execute(value: Uri?) {
                picked = value
            }

            override fun execute() {}
        }
        act.pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        val image = Uri.parse("content://media/picked/1")
        // Answers the picker launch with RESULT_OK and the image URI, which the activity passes to
        // imageDelegate.
        shadowOf(act).receiveResult(shadowOf(act).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(image))
        assertEquals(image, picked)
    }
}
