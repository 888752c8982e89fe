/*
 * Logs an analytics open and asks the push server for this app's history. Once the reply is back
 * on the UI thread, it adds a text row per push to the list. onShown renames the toolbar each time
 * the screen comes to the top.
 */
package com.norvario.core.features.push_3

import android.widget.LinearLayout
import android.widget.TextView
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.AnalyticsManager
import com.norvario.core.utility.OCVArgs
import org.json.JSONArray

/** The app's push history from the push server, with the push of args' pushID first. */
class PushHistoryFragment : OCVFragment() {
    override fun setLayoutID() {
        layoutID = R.layout.ocv_list
    }

    override fun onViewInflated() {
        AnalyticsManager.openFeature(args!!.get("analyticsID") as String)
        val url = "https://api.appvendor.example/push/history/${getString(R.string.app_id)}"
        mAct.apiCoordinator.GET(url, object : ReturnDelegate<String> {
            override fun receive(value: String) {
                // The reply must be a JSON array of objects; each object becomes one row, with the
                // title above the message.
                val history = JSONArray(value).let { array -> List(array.length()) { array.getJSONObject(it) } }
                // The screen may have lost its view while the request ran; in that case the reply
                // is dropped.
                val list = view?.findViewById<LinearLayout>(R.id.list) ?: return
                // true sorts above false and the sort is stable, so [p1, p2, p3] with pushID p2
                // becomes [p2, p1, p3].
                for (push in history.sortedByDescending { it.optString("pushID") == args!!.get("pushID") }) {
                    list.addView(TextView(mAct).apply {
                        text = "${push.optString("title")}\n${push.optString("message")}"
                        textSize = 16f
                    })
                }
            }

            override fun error(error: String) = mAct.displayToast("Could not load the notifications.")
        })
    }

    override fun onShown() {
        super.onShown()
        mAct.setToolbar("Notifications", null, true)
    }

    companion object {
        @JvmStatic
        fun newInstance(mAct: CoordinatorActivity, args: OCVArgs): BaseFragment = create(PushHistoryFragment(), mAct, args)
    }
}
