package com.dradedex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.dradedex.stubs.StandInServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app: the stand-in server of stubs/ on 127.0.0.1 with a provider saved that points at
 * it, then MainActivity under Robolectric; the opened screen is saved to target/screenshots/start.png.
 * Run it with `mvn -B test -Dtest=StartApp` (it is not one of the tests).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val server = StandInServer().start()
        val container = ApplicationProvider.getApplicationContext<HanaApplication>().appContainer
        runBlocking { container.modelRepository.add("Stand-in", "${server.baseUrl}/v1", server.apiKey) }
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screenshots/start.png")
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("stand-in at ${server.baseUrl}; screenshot: ${file.absolutePath}")
        server.stop()
    }
}
