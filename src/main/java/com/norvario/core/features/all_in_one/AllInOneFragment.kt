/*
 * Builds the key login screen into the shared list layout and hands the typed key to
 * ManifestActivity.allInOneLogin. Also holds the department model and the push configs that
 * ocvSetup reads back from the transaction cache.
 */
package com.norvario.core.features.all_in_one

import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.lifecycle.MutableLiveData
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.utility.OCVArgs
import java.io.Serializable

/** The allInOnePublic login: a key field and a button that logs in with it. */
class AllInOneFragment : OCVFragment() {
    override fun setLayoutID() {
        layoutID = R.layout.ocv_list
    }

    override fun onViewInflated() {
        val list = findViewById(R.id.list) as LinearLayout
        val key = EditText(mAct)
        // args must have been set by create. For a search-only login the hint is the placeholder
        // cached under AllInOnePublicSearchOnly/PlaceholderText, and there is no hint when none is
        // cached; otherwise the hint is a fixed prompt.
        key.hint = if (args!!.get("isSearchOnly") == true) {
            mAct.transactionCoordinator.load("AllInOnePublicSearchOnly", "PlaceholderText") as String?
        } else {
            "Enter your key"
        }
        list.addView(key)
        list.addView(Button(mAct).apply {
            text = "Go"
            // Surrounding spaces are trimmed before login. The activity must be a
            // ManifestActivity, or the cast throws.
            setOnClickListener { (mAct as ManifestActivity).allInOneLogin(key.text.toString().trim(), null) }
        })
    }

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, mAct: CoordinatorActivity): BaseFragment = create(AllInOneFragment(), mAct, args)
    }
}

/** A department of an allInOnePublic client, and whether its push channel is registered. */
class AllInOneDepartment(val id: String) {
    /**
     * Starts false; as LiveData, it tells observers when it changes.
     */
    val isPushRegistered = MutableLiveData(false)
}

/** A department's push channel, as cached under "AllInOnePublic"/"CachedPushRegistrations". */
class AllInOnePublicPushConfig(var departmentID: String, var pushChannelName: String, var registered: Boolean) : Serializable
