/*
 * Builds the activity through Robolectric's controller, draws its laid-out window into a bitmap of
 * the same size and writes it as a PNG.
 */
package com.example.temicontrol

import android.graphics.Bitmap
import android.graphics.Canvas
import com.robotemi.sdk.Robot
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not a test: runs MainActivity in Robolectric, its host here, with the stand-in robot
 * ready, and saves what the screen shows to target/screen.png. `mvn test -Dtest=StartApp`
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1280dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // Set before the activity is built, since getInstance returns the same robot the activity
        // will use.
        Robot.getInstance().isReady = true
        // setup() creates, starts and resumes the activity so the view has its 800×1280 dp size;
        // use closes the controller afterwards.
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val view = controller.get().window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The relative path resolves against the working directory, and PNG is lossless, so
            // the 100 quality changes nothing.
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
