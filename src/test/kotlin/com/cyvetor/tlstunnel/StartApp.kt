/*
 * Opens MainActivity from the package's launch intent, draws its window into a bitmap using native
 * graphics, and saves that bitmap as a PNG at target/start.png under the working directory.
 */
package com.cyvetor.tlstunnel

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start (README): the launcher opened as a user opens it, with the VPN servers' stand-in running; leaves target/start.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test fun start() {
        println("VPN servers' stand-in listening: ${Host.server}")
        val launch = Host.app.packageManager.getLaunchIntentForPackage(Host.app.packageName)!!
        val screen = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get().window.decorView
        val shot = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(shot))
        // The output stream fails if the target directory does not exist; the quality argument of
        // 100 is ignored for PNG.
        File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
