// A stand-in for Amazon Pinpoint, an analytics service that can't be had here. It keeps the events
// that it is given while enabled, in events, where a run can read them.
package com.amplifyframework.analytics.pinpoint

import android.app.Application
import android.content.Context
import com.amplifyframework.analytics.AnalyticsEventBehavior
import com.amplifyframework.analytics.AnalyticsPlugin
import com.amplifyframework.analytics.AnalyticsProperties
import com.amplifyframework.analytics.UserProfile
import org.json.JSONObject

class AWSPinpointAnalyticsPlugin(application: Application) : AnalyticsPlugin<Unit>() {
    override fun getPluginKey() = "awsPinpointAnalyticsPlugin"

    override fun configure(pluginConfiguration: JSONObject, context: Context) {}

    override fun getEscapeHatch() = Unit

    override fun getVersion() = "stand-in"

    override fun identifyUser(userId: String, profile: UserProfile?) {}

    override fun disable() {
        enabled = false
    }

    override fun enable() {
        enabled = true
    }

    override fun recordEvent(eventName: String) {
        if (enabled) events.add(eventName)
    }

    override fun recordEvent(event: AnalyticsEventBehavior) {
        if (enabled) events.add(event.name + event.properties.joinToString("") { "|${it.key}=${it.value.value}" })
    }

    override fun registerGlobalProperties(properties: AnalyticsProperties) {}

    override fun unregisterGlobalProperties(vararg propertyNames: String) {}

    /**
     * The real plugin sends its queued events to Pinpoint here; this stub does nothing, so events
     * keeps every recorded entry.
     */
    override fun flushEvents() {}

    companion object {
        private var enabled = true

        /** The events recorded, each as its name and its properties: "name|key=value". */
        @JvmField
        val events = mutableListOf<String>()
    }
}
