/*
 * Lists the features of the activity's manifest as buttons in the shared list layout; each button
 * hands its feature to ManifestActionRunner. Subclasses choose the features through featureKeys,
 * as the tab version does with the tab bar.
 */
package com.norvario.core.manifest

import android.widget.Button
import android.widget.LinearLayout
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.models.MainManifestFeed
import com.norvario.core.utility.OCVArgs

/** The home screen: a button for each of the manifest's features, which runs it. */
open class ManifestFragment : OCVFragment() {
    /** The keys of the features that the screen shows. */
    open fun featureKeys(manifest: MainManifestFeed): Collection<String> = manifest.features.keys

    override fun setLayoutID() {
        layoutID = R.layout.ocv_list
    }

    override fun onViewInflated() {
        // The activity must be a ManifestActivity. Its manifest is read only here, so the buttons
        // reflect the manifest as it was when the screen was built.
        val manifest = (mAct as ManifestActivity).manifest
        val list = findViewById(R.id.list) as LinearLayout
        for (key in featureKeys(manifest)) {
            // Keys missing from features are skipped: a tab bar of [news, gone] with only news in
            // features gives one button.
            val feature = manifest.features[key] ?: continue
            list.addView(Button(mAct).apply {
                text = feature.title
                setOnClickListener { ManifestActionRunner.getInstance(mAct).runFeature(manifest, feature) }
            })
        }
    }

    override fun onShown() {
        super.onShown()
        // Set each time the screen returns to the top, since another screen may have changed the
        // title.
        mAct.setToolbar(getString(R.string.app_name), null, true)
    }

    companion object {
        @JvmStatic
        fun newInstance(mAct: CoordinatorActivity, args: OCVArgs): BaseFragment = create(ManifestFragment(), mAct, args)
    }
}

/** The home screen of a manifest with a tab bar: the tab bar's features. */
class ManifestTabFragment : ManifestFragment() {
    /**
     * No tab bar means no buttons.
     */
    override fun featureKeys(manifest: MainManifestFeed) = manifest.tabBar.orEmpty()

    companion object {
        @JvmStatic
        fun newInstance(mAct: CoordinatorActivity, args: OCVArgs): BaseFragment = create(ManifestTabFragment(), mAct, args)
    }
}
