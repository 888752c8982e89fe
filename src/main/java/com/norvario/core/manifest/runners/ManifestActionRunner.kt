/*
 * Turns a manifest feature into a FeatureFragment and pushes it onto the activity's fragment
 * coordinator, recording an OpenFeature analytics event first. The feature and the showNav flag
 * reach the fragment inside OCVArgs. The fragment reads them back when its view is inflated and
 * when it is shown: it loads the feature's url in a WebView and sets the single-feature toolbar
 * title.
 */
package com.norvario.core.manifest.runners

import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.FeatureObject
import com.norvario.core.models.MainManifestFeed
import com.norvario.core.utility.AnalyticsManager
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.SerialPair

/** Opens the manifest's features. */
class ManifestActionRunner private constructor(private val activity: CoordinatorActivity) {
    /** The screen of a feature; showNav decides whether the toolbar shows with it. */
    fun getFragmentFromFeature(feature: FeatureObject, manifest: MainManifestFeed, showNav: Boolean): BaseFragment =
        BaseFragment.create(FeatureFragment(), activity, OCVArgs(SerialPair("feature", feature), SerialPair("showNav", showNav)))

    /** Opens the feature and records its analytics. */
    fun runFeature(manifest: MainManifestFeed, feature: FeatureObject) {
        // The event name falls back from analyticsName to title to an empty string, so a feature
        // with only the title "News" records "News".
        AnalyticsManager.openFeature(feature.analyticsName ?: feature.title ?: "")
        activity.fragmentCoordinator.newFragment(getFragmentFromFeature(feature, manifest, true))
    }

    /** Opens the feature that a push notification names. */
    fun runFeatureFromPush(manifest: MainManifestFeed, feature: FeatureObject, pushID: String?) = runFeature(manifest, feature)

    companion object {
        // Each call builds a new runner bound to the given activity; no instance is kept.
        fun getInstance(activity: CoordinatorActivity) = ManifestActionRunner(activity)
    }
}

/** The screen of one feature: its title in the toolbar, and its url in a WebView. */
class FeatureFragment : OCVFragment() {
    /**
     * Read again on every access. The fragment must have been created with a "feature" argument
     * holding a FeatureObject, or the !! or the cast throws.
     */
    private val feature get() = args!!.get("feature") as FeatureObject

    override fun setLayoutID() {
        layoutID = R.layout.ocv_list
    }

    override fun onViewInflated() {
        // runFeature always passes true, so the features it opens keep the toolbar.
        usesToolbar = args!!.get("showNav") as Boolean
        // With no url, the list layout stays empty and no WebView is added.
        val url = feature.url ?: return
        (findViewById(R.id.list) as LinearLayout).addView(WebView(mAct).apply { loadUrl(url) },
            ViewGroup.LayoutParams.MATCH_PARENT, mAct.getDP(480))
    }

    /**
     * The cast needs the host to be a ManifestActivity; under any other CoordinatorActivity it
     * throws ClassCastException.
     */
    override fun onShown() {
        super.onShown()
        (mAct as ManifestActivity).setSingleFeatureToolbar(mAct, feature.title)
    }
}
