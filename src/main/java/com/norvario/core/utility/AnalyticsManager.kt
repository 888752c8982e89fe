/*
 * Records the app's analytics events through Amplify. Every event carries exactly one property,
 * and a failure to record is logged rather than thrown.
 */
package com.norvario.core.utility

import android.content.Context
import com.amplifyframework.analytics.AnalyticsEvent
import com.amplifyframework.core.Amplify
import com.norvario.core.error.OCVLog

/** Records the app's analytics events through Amplify. */
object AnalyticsManager {
    @JvmStatic
    fun openApp(context: Context, version: String) = record("OpenApp", "version", "${context.packageName} $version")

    @JvmStatic
    fun openFeature(name: String) = record("OpenFeature", "name", name)

    private fun record(event: String, property: String, value: String) {
        // Amplify throws when its setup failed; analytics must not stop the app.
        try {
            // Builds a fresh event on each call, named by event, with a single string property.
            Amplify.Analytics.recordEvent(AnalyticsEvent.builder().name(event).addProperty(property, value).build())
        } catch (e: Exception) {
            OCVLog.e("OCV - Analytics", "Could not record $event: ${e.message}")
        }
    }
}
