/*
 * Draws the launched activity's whole window into a bitmap and writes it out as a PNG. Native
 * graphics mode makes the drawing produce real pixels.
 */
package com.example.staticipconfigurator

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

// The start, no test: `mvn test -Dtest=Start` launches the manifest's launcher activity under
// Robolectric, as Android would, and saves a picture of its screen to target/screen.png.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        // getLaunchIntentForPackage resolves the launcher entry from the manifest; onActivity runs
        // its block on the main thread once the activity is resumed.
        ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)).onActivity {
            val screen = it.window.decorView
            // The bitmap takes the decor view's laid-out size, so a view not yet measured would
            // give zero and fail here.
            val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(picture))
            // PNG is lossless and ignores the quality value. The relative path resolves against
            // the working directory, whose target folder must already exist.
            File("target/screen.png").outputStream().use { out -> picture.compress(Bitmap.CompressFormat.PNG, 100, out) }
        }
    }
}
