/*
 * Launches the app through AppTest's start(), then prints the toolbar title and the visible texts
 * of the fragment container, and draws the whole window into a PNG; texts walks the view tree
 * depth first, in child order.
 */
package com.norvario.core

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start command: ManifestActivity launched as the launcher does, against the stubs/
 * server. Prints what the screen shows and writes it to target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    private fun texts(view: View): List<String> = when {
        // isShown is false if this view or any ancestor is invisible, so a hidden group drops its
        // whole subtree.
        !view.isShown -> emptyList()
        view is ViewGroup -> List(view.childCount) { texts(view.getChildAt(it)) }.flatten()
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }

    @Test
    fun launch() {
        val act = start()
        val screen = act.window.decorView
        println("Toolbar: " + act.findViewById<TextView>(R.id.toolbar_title).text)
        println("Screen: " + texts(act.findViewById(R.id.fragment_container)).joinToString(" | "))
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // PNG is lossless, so the quality of 100 is ignored; the target folder must already exist
        // or opening the stream throws.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen image: target/screen.png")
    }
}
