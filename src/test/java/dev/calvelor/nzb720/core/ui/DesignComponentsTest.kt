/*
 * Renders design components in a bare ComponentActivity under Robolectric with native graphics. A
 * rule chain registers that activity with the package manager before the compose rule launches it.
 * One test walks the first-run chooser for every design, checks that nothing is reported until a
 * pick is confirmed, and saves a screenshot. The other switches one tree through every design via
 * snapshot state and checks the enabled, disabled and selected states in semantics.
 */
package dev.calvelor.nzb720.core.ui

import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import androidx.test.core.app.ApplicationProvider
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DesignComponentsTest {
    /**
     * Not a rule by itself: the chain below owns it, so its launch comes after the registration.
     */
    val rule = createAndroidComposeRule<ComponentActivity>()

    /** The app's manifest declares no bare ComponentActivity, so the host is registered first. */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<Context>()
            // Without this entry the package manager cannot resolve the activity that the compose
            // rule launches.
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }).around(rule)

    @Test
    fun firstRunChooserShowsEveryDesignAndReportsThePickedOne() {
        // Collects every design the chooser reports; exactly one entry is expected.
        val picked = mutableListOf<DesignTheme>()
        rule.setContent {
            Nzb720ChooserHostTheme(systemDark = false) {
                FirstRunDesignThemeChooser { picked += it }
            }
        }
        rule.onNodeWithTag(DesignTestTags.CHOOSER_HEADING).assertExists()
        for (theme in DesignTheme.entries) {
            // Options can sit below the fold, so each is scrolled into view before its selection
            // is checked.
            rule.onNodeWithTag(DesignTestTags.startupOption(theme)).performScrollTo().assertIsNotSelected()
            rule.onNodeWithText(theme.displayName).assertExists()
            // The preview's tag is looked up in the unmerged tree, so it is found even where the
            // option merges its children into one node.
            rule.onNodeWithTag(DesignTestTags.startupPreview(theme), useUnmergedTree = true).assertExists()
        }
        // Nothing is reported before a design is picked and confirmed.
        rule.onNodeWithTag(DesignTestTags.CONFIRM).performScrollTo().assertIsNotEnabled()
        rule.onNodeWithTag(DesignTestTags.startupOption(DesignTheme.PRINTED_CONTROL_SHEET)).performScrollTo().performClick().assertIsSelected()
        // Confirm is enabled only once an option is selected, and a single click reports a single
        // design.
        rule.onNodeWithTag(DesignTestTags.CONFIRM).performScrollTo().assertIsEnabled().performClick()
        assertEquals(listOf(DesignTheme.PRINTED_CONTROL_SHEET), picked)

        // Scrolls back to the heading and idles, so the screenshot starts at the top of the
        // chooser.
        rule.onNodeWithTag(DesignTestTags.CHOOSER_HEADING).performScrollTo()
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/design-theme-chooser.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun controlStatesAreToldApartInSemanticsInEveryDesign() {
        // This snapshot state is read inside setContent, so each assignment in the loop recomposes
        // the tree under the new design.
        var design by mutableStateOf(DesignTheme.entries.first())
        rule.setContent {
            Nzb720Theme(design, systemDark = false, dynamicColor = false) {
                NzbBackdrop {
                    Column {
                        NzbButton("Enabled", onClick = {}, modifier = Modifier.testTag("enabled"))
                        NzbButton("Disabled", onClick = {}, modifier = Modifier.testTag("disabled"), enabled = false)
                        NzbChip("On", selected = true, onClick = {}, modifier = Modifier.testTag("selected"))
                        NzbChip("Off", selected = false, onClick = {}, modifier = Modifier.testTag("unselected"))
                        NzbCheckbox(checked = false, onCheckedChange = {}, label = "Locked", enabled = false)
                        NzbBanner(NzbFeedbackKind.ERROR, "Failed", "Try again")
                        NzbStatePanel(NzbFeedbackKind.EMPTY, "Nothing here", "Add a service")
                    }
                }
            }
        }
        for (theme in DesignTheme.entries) {
            design = theme
            // Waits for that recomposition before asserting.
            rule.waitForIdle()
            rule.onNodeWithTag("enabled").assertIsEnabled()
            rule.onNodeWithTag("disabled").assertIsNotEnabled()
            rule.onNodeWithTag("selected").assertIsSelected().assertIsEnabled()
            rule.onNodeWithTag("unselected").assertIsNotSelected()
            // Found by its label, as the checkbox has no test tag.
            rule.onNodeWithText("Locked").assertIsNotEnabled()
            // A substring match: the assertion needs only the banner's title somewhere in a node's
            // text.
            rule.onNodeWithText("Failed", substring = true).assertExists()
        }
    }
}
