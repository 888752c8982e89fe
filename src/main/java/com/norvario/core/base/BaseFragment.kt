/*
 * Base of every screen. create hands a new screen its activity and its OCVArgs; onCreateView then
 * asks the subclass for layoutID and inflates it, and onViewCreated passes control to
 * onViewInflated, where subclasses build their views. onShown runs both on resume and when a
 * hidden screen is shown again, so the toolbar follows whichever screen is on top of the stack.
 */
package com.norvario.core.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.norvario.core.R
import com.norvario.core.utility.OCVArgs

/** A screen of the app: inflates layoutID, then calls onViewInflated. */
abstract class BaseFragment : Fragment(), View.OnClickListener {
    /**
     * Set only by create; because the property is lateinit, reading it before create has run
     * throws.
     */
    lateinit var mAct: CoordinatorActivity
    var layoutID = 0

    /** Whether the toolbar shows with this screen. */
    var usesToolbar = true

    /** The OCVArgs that newInstance stored under "args". */
    val args: OCVArgs? get() = arguments?.getSerializable("args") as OCVArgs?

    abstract fun setLayoutID()

    open fun onViewInflated() {}

    override fun onClick(view: View) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // setLayoutID must run before inflating; otherwise layoutID is still 0 and there is no
        // layout to inflate.
        setLayoutID()
        return inflater.inflate(layoutID, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) = onViewInflated()

    fun findViewById(id: Int): View = requireView().findViewById(id)

    override fun onResume() {
        super.onResume()
        onShown()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        // Screens under the top one are hidden rather than paused, so their return is signalled
        // here and not by onResume.
        if (!hidden) onShown()
    }

    /** Runs each time the screen comes to the top; shows or hides the toolbar. */
    open fun onShown() {
        mAct.findViewById<View>(R.id.toolbar_root).visibility = if (usesToolbar) View.VISIBLE else View.GONE
    }

    companion object {
        /** Gives a new screen its activity and stores its args under "args". */
        @JvmStatic
        fun <F : BaseFragment> create(fragment: F, mAct: CoordinatorActivity, args: OCVArgs): F {
            fragment.mAct = mAct
            fragment.arguments = Bundle().apply { putSerializable("args", args) }
            return fragment
        }
    }
}

/** A screen of one of the app's features. */
abstract class OCVFragment : BaseFragment()
