/*
 * Puts login dropdown items into a Spinner. The adapter shows each item's text, or its key when
 * the text is null, or nothing when both are null; the listener reports the picked item's key.
 */
package com.norvario.core.features.app_pin_protection

import android.content.Context
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import com.norvario.core.base.BaseFragment
import com.norvario.core.models.DropdownItem

/** Shows the text of each login dropdown item. */
class DropdownSpinnerAdapter(items: List<DropdownItem>, fragment: BaseFragment, activity: Context, layout: Int) :
    ArrayAdapter<String>(activity, layout, items.map { it.text ?: it.key ?: "" })

/** Passes on the key of the login dropdown item that is picked. */
class DropdownSelectionListener(spinner: Spinner, private val items: List<DropdownItem>, private val onKey: (String?) -> Unit) :
    AdapterView.OnItemSelectedListener {
    // position indexes items directly, so this list must be the one the adapter shows, in the same
    // order.
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = onKey(items[position].key)

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
