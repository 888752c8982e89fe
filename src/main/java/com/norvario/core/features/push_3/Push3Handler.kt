/*
 * Keeps this device's push token and registered channel names in the transaction cache under
 * Push3. Each call builds a fresh TransactionCoordinator, so all callers share state through the
 * same files. Registering merges names into the stored list, signing out deletes it, and analytics
 * go out as feature opens.
 */
package com.norvario.core.features.push_3

import android.content.Context
import com.norvario.core.coordinators.TransactionCoordinator
import com.norvario.core.models.MessageModel
import com.norvario.core.utility.AnalyticsManager
import java.util.UUID

/**
 * The app's side of the push service. The push service itself is a host and is not rebuilt here:
 * the handler keeps the device's token and channel registrations in the transaction cache.
 */
object Push3Handler {
    private const val GROUP = "Push3"

    /** The push service's client needs no start of its own here; the token is made on first use. */
    @JvmStatic
    fun initClient(context: Context) = loadToken(context)

    /** This device's push token. */
    @JvmStatic
    fun loadToken(context: Context): String {
        val cache = TransactionCoordinator(context)
        // The first call makes a random UUID and caches it; later calls, even after a restart,
        // return the same token.
        return cache.load(GROUP, "Token") as String? ?: UUID.randomUUID().toString().also { cache.cache(GROUP, "Token", it) }
    }

    /** The channels that this device is registered for. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun registeredChannels(context: Context) = TransactionCoordinator(context).load(GROUP, "Channels") as ArrayList<String>? ?: ArrayList()

    @JvmStatic
    fun registerHiddenChannelList(context: Context, channels: List<String>) {
        val registered = registeredChannels(context)
        // Adds only names not yet stored: stored [a] plus [a, b] is saved as [a, b].
        registered.addAll(channels - registered.toSet())
        TransactionCoordinator(context).cache(GROUP, "Channels", registered)
    }

    /**
     * Caching null deletes the list, so registeredChannels then returns an empty one.
     */
    @JvmStatic
    fun deregisterAllChannels(context: Context) = TransactionCoordinator(context).cache(GROUP, "Channels", null)

    @JvmStatic
    fun deregisterOnSignout(context: Context) = deregisterAllChannels(context)

    @JvmStatic
    fun sendPushAnalytics(context: Context, message: MessageModel, received: Boolean) =
        AnalyticsManager.openFeature("push|${message.pushID}|${if (received) "received" else "opened"}")
}
