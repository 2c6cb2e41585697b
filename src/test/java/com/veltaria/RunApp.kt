/*
 * Launches MainActivity under Robolectric against the local server from BackendStub, then reports
 * what it shows. After setup the main looper is drained repeatedly so posted work can land, the
 * visible view tree is printed as indented text, and the decor view is drawn into a PNG.
 */
package com.veltaria

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.veltaria.ui.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.BackendStub

/** The start: the back-end stand-in, then MainActivity under Robolectric; prints the screen, saves a picture. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    @Test
    fun run() {
        BackendStub.start()
        online(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // 200 rounds with a 10 ms sleep allow about two seconds for work on other threads to post
        // results, and each idle runs what has been queued.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        fun dump(v: View, depth: Int) {
            // Returning here skips a hidden view's whole subtree.
            if (v.visibility != View.VISIBLE) return
            // A TextView with text Hi and hint Name gets ` "Hi" hint "Name"` appended, while any
            // other view gets nothing.
            val text = (v as? TextView)?.let { " \"${it.text}\"" + (it.hint?.let { h -> " hint \"$h\"" } ?: "") } ?: ""
            println("  ".repeat(depth) + v.javaClass.simpleName + text)
            if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1)
        }
        dump(activity.window.decorView.findViewById(android.R.id.content), 0)
        val decor = activity.window.decorView
        // Layout must have given the decor a non-zero size, or createBitmap throws.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // The target directory must already exist, or opening the stream fails.
        File("target/app.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: target/app.png")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(RunApp::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
