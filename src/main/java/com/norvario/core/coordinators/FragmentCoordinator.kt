/*
 * Mirrors the FragmentManager in fragStack, whose last entry is the top screen. Screens below are
 * hidden rather than removed, so going back shows them again with their views intact.
 */
package com.norvario.core.coordinators

import androidx.fragment.app.FragmentActivity
import com.norvario.core.R
import com.norvario.core.base.BaseFragment

/** Shows the app's screens as a stack in the activity's container. */
class FragmentCoordinator(private val activity: FragmentActivity) {
    val fragStack = ArrayList<BaseFragment>()

    /** Shows the screen on top of the others. */
    fun newFragment(fragment: BaseFragment) {
        val transaction = activity.supportFragmentManager.beginTransaction()
        fragStack.lastOrNull()?.let { transaction.hide(it) }
        // Committed at once, so the screen's views exist when newFragment returns.
        transaction.add(R.id.fragment_container, fragment).commitNowAllowingStateLoss()
        fragStack.add(fragment)
    }

    /** Removes the top screen and shows the one below; never finishes the activity. */
    fun popBackStackNoClose() {
        val top = fragStack.removeLastOrNull() ?: return
        val transaction = activity.supportFragmentManager.beginTransaction().remove(top)
        // From [home, history], a pop removes history and shows home, whose onHiddenChanged then
        // runs its onShown.
        fragStack.lastOrNull()?.let { transaction.show(it) }
        transaction.commitNowAllowingStateLoss()
    }
}
