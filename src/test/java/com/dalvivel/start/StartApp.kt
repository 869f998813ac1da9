package com.dalvivel.start

import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode

/**
 * The start command (start.sh): runs the app and drives it by the steps in the file named by the
 * system property start.steps, printing each step and the texts shown after it. Steps: click TEXT,
 * key KEYCODE_NAME, type TEXT, wait MS, back, shot FILE.png, approve NAME; # starts a comment,
 * and {server} in a step stands for the local server's base URL.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class StartApp {
    @Test
    fun run() {
        val dir = File(System.getProperty("start.dir") ?: ".")
        val steps = File(System.getProperty("start.steps") ?: error("no steps file: -Dstart.steps=FILE")).readLines()
        val app = AppHarness()
        println("[start] local server at ${app.server.baseUrl}")
        app.launch()
        report(app)
        val failed = ArrayList<String>()
        for (step in steps.map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $step")
            val arg = step.substringAfter(' ', "").trim().replace("{server}", app.server.baseUrl)
            try {
                when (step.substringBefore(' ')) {
                    "click" -> app.clickText(arg)
                    "key" -> app.pressKey(arg)
                    "type" -> app.type(arg)
                    "wait" -> app.waitMs(arg.toLong())
                    "back" -> app.back()
                    "shot" -> File(arg).let { if (it.isAbsolute) it else File(dir, arg) }.also { app.shot(it) }.let { println("  saved ${it.path}") }
                    "approve" -> app.approve(arg)
                    else -> throw IllegalArgumentException("unknown step")
                }
            } catch (e: Exception) {
                println("  FAILED: $e")
                failed.add(step)
            }
            report(app)
        }
        app.close()
        assertTrue("failed steps: $failed", failed.isEmpty())
    }

    private fun report(app: AppHarness) =
        println("  [${app.activity.javaClass.simpleName}] " + app.visibleTexts().joinToString(" | "))
}
