/*
 * Runs the app outside a device. main hands LaunchSession to JUnitCore, and its one test launches
 * MainActivity under Robolectric. It polls until one of the first screens appears, prints every
 * text in the semantics tree, and renders the window into a PNG. The process exit code follows the
 * test result, so a caller can tell a failed launch from a good one.
 */
package com.jalvolia.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start on this machine: Robolectric hosts it and needs a runner, so main() runs
 * LaunchSession through JUnitCore.
 */
fun main() {
    // runClasses blocks until the session ends, and its Result collects failures instead of
    // throwing them.
    val result = JUnitCore.runClasses(LaunchSession::class.java)
    // runClasses has no console listener, so this is the only place a failure's stack trace is
    // printed.
    result.failures.forEach { println(it.trace) }
    // The exit code is 0 only when no test failed, and exitProcess stops the JVM even if threads
    // from the run are still alive.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/**
 * Starts MainActivity against the server at NetworkConstants.BASE_URL, waits past the splash and
 * the version check, prints the texts on the screen and saves a screenshot under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class LaunchSession {
    /**
     * An empty rule attaches to whatever activity the scenario launches instead of starting one
     * itself.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        makeHostOnline()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val firstScreens = listOf("Password", "Home", "Update Available", "Update Required")
            // Waits up to 30 s, calling idleMainLooper before each check. It ends as soon as any
            // one of the four texts exists, whichever screen the server's answers lead to.
            compose.waitUntil(30_000) {
                idleMainLooper()
                firstScreens.any { compose.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() }
            }
            show(scenario)
        }
    }

    private fun show(scenario: ActivityScenario<MainActivity>) {
        println("== screen: start")
        // Gathers a node's Text values, then its EditableText unless that is empty, then its
        // children's texts depth-first, so they print in tree order.
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.config.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it?.ifEmpty { null }) } +
                node.children.flatMap { texts(it) }
        // The unmerged tree keeps each child's text separate. atLeastOneRootRequired = false turns
        // a missing root into an empty list instead of an error.
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(atLeastOneRootRequired = false, errorMessageOnFail = null)
            .flatMap { texts(it) }.forEach { println("  $it") }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap takes the decor view's laid-out size, and the view draws itself into it
            // in software.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The path is resolved against the working directory, and target/ must already exist
            // because outputStream does not create parent folders.
            val file = File("target/screen-start.png").absoluteFile
            // PNG is lossless, so the quality value 100 has no effect.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== screenshot: $file")
        }
    }
}
