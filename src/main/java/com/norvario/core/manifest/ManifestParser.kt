/*
 * One shared parser fetches manifests through the activity's ApiCoordinator, decodes them with
 * Gson into MainManifestFeed and keeps the last good one in appManifest. parse loads the app's own
 * manifest, and the two login methods load the manifest for a key. All three go through fetch,
 * which reports success only after appManifest has been replaced. The activity must be set, by
 * setActivity or parse, before any fetch.
 */
package com.norvario.core.manifest

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.norvario.core.R
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.error.OCVLog
import com.norvario.core.models.MainManifestFeed
import com.norvario.core.transactions.Delegate
import com.norvario.core.transactions.ReturnDelegate
import java.net.URLEncoder

/** Fetches the app's manifest, or the manifest of a login key, from the manifest server. */
class ManifestParser private constructor() {
    var appManifest: MainManifestFeed? = null
    private lateinit var activity: CoordinatorActivity

    fun setActivity(activity: CoordinatorActivity) {
        this.activity = activity
    }

    /** Fetches this app's manifest; done runs on the UI thread once appManifest holds it. */
    fun parse(activity: CoordinatorActivity, done: Delegate) {
        this.activity = activity
        fetch("$HOST/apps/${activity.getString(R.string.app_id)}/manifest", object : ReturnDelegate<String> {
            override fun receive(value: String) = done.execute()
            // On failure done never runs; the error is only logged.
            override fun error(error: String) = OCVLog.e("OCV - Manifest", "Could not load the manifest: $error")
        })
    }

    /** The manifest of a manifest API key; on success it becomes appManifest before receive. */
    fun parseManifestAPILogin(key: String, delegate: ReturnDelegate<String>) =
        fetch("$HOST/manifestapi/${URLEncoder.encode(key, "UTF-8")}", delegate)

    /** The manifest of an allInOne key; on success it becomes appManifest before receive. */
    fun parseAllInOneLogin(key: String, delegate: ReturnDelegate<String>) =
        fetch("$HOST/allinone/${URLEncoder.encode(key, "UTF-8")}", delegate)

    /**
     * Callers URL-encode keys, so a key such as "a b/c" travels as a+b%2Fc in a single path
     * segment.
     */
    private fun fetch(url: String, delegate: ReturnDelegate<String>) {
        activity.apiCoordinator.GET(url, object : ReturnDelegate<String> {
            override fun receive(value: String) {
                // Gson throws JsonParseException on bad JSON and returns null on an empty reply.
                // Both end as Malformed manifest and leave appManifest unchanged.
                val manifest = try {
                    Gson().fromJson(value, MainManifestFeed::class.java)
                } catch (e: JsonParseException) {
                    null
                }
                if (manifest == null) {
                    delegate.error("Malformed manifest")
                    return
                }
                appManifest = manifest
                delegate.receive(value)
            }

            override fun error(error: String) = delegate.error(error)
        })
    }

    companion object {
        private const val HOST = "https://api.appvendor.example"
        private val instance = ManifestParser()

        fun getInstance() = instance
    }
}
