/*
 * Tracks every shown OCVDialog in a shared set and removes it again on dismiss, so dismissAll can
 * close all open dialogs at once.
 */
package com.norvario.core.dialog

import android.app.Dialog
import android.content.Context
import com.norvario.core.R

/** The app's dialogs; dismissAll closes those that are open. */
class OCVDialog(context: Context) : Dialog(context, R.style.OCVAlertDialog) {
    override fun show() {
        super.show()
        open.add(this)
    }

    override fun dismiss() {
        open.remove(this)
        super.dismiss()
    }

    companion object {
        private val open = mutableSetOf<OCVDialog>()

        /**
         * Iterates over a copy, because each dismiss removes its dialog from the set.
         */
        @JvmStatic
        fun dismissAll() = open.toList().forEach { it.dismiss() }
    }
}
