/*
 * Drives MainActivity from a list of steps read from the "steps" system property, each handed to
 * ScreenDriver, so the app can be walked through by hand without a device. The documents property
 * is set first, then the phone folder, the site and the activity are made, and the screen is let
 * settle before the first step. A shot draws the window's decor view into a bitmap, writes it as a
 * numbered PNG and prints the texts then on screen.
 */
package ru.calnerio.local

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.calnerio.local.ui.ScreenDriver
import ru.calnerio.stubs.SiteStandIn

/**
 * The start: MainActivity as the host (Robolectric) runs it, with the stand-in servers and the
 * stand-in phone storage, which holds the working folder "CalneRio" (in target/start/storage, kept
 * between starts). It prints the texts on the screen and writes target/start/screen-N.png after each
 * `shot`. Steps (`-Dsteps="…"`, separated by ';'): `click:Label`, `type:Label=value`, `wait:Text`,
 * `pick` (the system folder picker answers with the working folder), `shot`.
 * Not a test: surefire leaves it out unless it is named (`mvn -B test -Dtest=Start`).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val out = File("target/start").apply { mkdirs() }
        System.setProperty("calnerio.documents", File(out, "storage").absolutePath)
        val folder = ScreenDriver.phone(ApplicationProvider.getApplicationContext())
        val server = SiteStandIn().start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ScreenDriver.idle()
        var shots = 0
        // Empty entries are dropped, so a missing property, an empty one or one of only ';' gives
        // no steps, and the loop below falls back to a single shot.
        val steps = System.getProperty("steps").orEmpty().split(';').map(String::trim).filter(String::isNotEmpty)
        for (step in steps.ifEmpty { listOf("shot") }) {
            // Splits at the first ':'; a step without one gets an empty argument, so "pick" gives
            // ("pick", "") and "type:Имя=Анна" gives the label "Имя" and the value "Анна", split
            // at its first '='.
            val (verb, arg) = step.substringBefore(':') to step.substringAfter(':', "")
            when (verb) {
                "click" -> ScreenDriver.click(arg)
                "type" -> ScreenDriver.type(arg.substringBefore('='), arg.substringAfter('='))
                "wait" -> ScreenDriver.await("\"$arg\"") { ScreenDriver.shows(arg) }
                "pick" -> ScreenDriver.answer(activity, Intent().setData(folder))
                "shot" -> {
                    // Lets pending work settle so the picture matches the printed texts.
                    ScreenDriver.idle()
                    val view = activity.window.decorView
                    // The bitmap takes the decor view's size after setup, so it covers the whole
                    // window.
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    // Shots are numbered from 1 in the order they are taken.
                    val png = File(out, "screen-${++shots}.png")
                    // PNG is lossless, so the quality argument has no effect.
                    png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("── ${png.path} ──")
                    ScreenDriver.texts().forEach(::println)
                }
                else -> error("unknown step: $step")
            }
        }
        server.shutdown()
    }
}
