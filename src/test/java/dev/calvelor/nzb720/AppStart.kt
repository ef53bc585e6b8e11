/*
 * Launches MainActivity under Robolectric and records what its screen shows, as a semantics text
 * dump and a PNG of the decor view. Every run first waits for the first-run chooser. When the
 * nzb720.design property is set and decoded, the run then completes the first run and waits for
 * the shell or the migration-recovery gate.
 */
package dev.calvelor.nzb720

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import dev.calvelor.nzb720.core.ui.DesignTestTags
import dev.calvelor.nzb720.core.ui.DesignThemeSerializer
import dev.calvelor.nzb720.stubs.SoftwareAndroidKeyStore
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (`mvn -B test -Dtest=AppStart`): Android's part under Robolectric. The
 * manifest's Application is already created; this registers the device stand-ins, launches
 * MainActivity, waits for its first frame and leaves target/app-start.png and target/app-start.txt.
 * On a fresh install the screen is the first-run chooser; `-Dnzb720.design=<design id>` picks a
 * design first, which shows the shell.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        SoftwareAndroidKeyStore.install()
        val design = System.getProperty("nzb720.design")?.let { DesignThemeSerializer.decode(it) }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag(DesignTestTags.CHOOSER)).fetchSemanticsNodes().isNotEmpty() }
            if (design != null) {
                scenario.onActivity { it.completeFirstRunDesignTheme(design) }
                // The shell, or the gate that stands in its way.
                compose.waitUntil(30_000) {
                    compose.onAllNodes(hasTestTag("deck-nav-host") or hasTestTag("startup-migration-recovery")).fetchSemanticsNodes().isNotEmpty()
                }
            }
            // Lets pending recomposition and layout settle, so the dump and the image show the
            // same frame.
            compose.waitForIdle()
            File("target").mkdirs()
            // useUnmergedTree keeps the nodes that merging would fold into a parent, so screenText
            // visits each of them.
            File("target/app-start.txt").writeText(screenText(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()))
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // Sized to the laid-out decor view, so the PNG covers the whole window content.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/app-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }

    /**
     * Walks depth-first, parent before children: first the node's Text entries, one line each,
     * then its EditableText, then each child's text in order. A node labelled Save with a child
     * field holding abc gives Save, then abc, each on its own line.
     */
    private fun screenText(node: SemanticsNode): String = buildString {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { appendLine(it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { appendLine(it.text) }
        node.children.forEach { append(screenText(it)) }
    }
}
