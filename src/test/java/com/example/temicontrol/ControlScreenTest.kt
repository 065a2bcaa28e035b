/*
 * Drives MainActivity through a Compose test rule under Robolectric and checks its labels, enabled
 * states and the Robot's recorded speech and position. Robot.getInstance() hands out one lazily
 * made Robot that lives across tests, so each test starts by cancelling any pending move, deleting
 * every saved location and marking the robot ready. Moves only post their arrival on the main
 * looper a second later, so a test advances that looper through arrive() before it reads a
 * position. Items in the locations menu are clicked inside its popup.
 */
package com.example.temicontrol

import android.content.pm.PackageInfo
import android.os.Looper
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.robotemi.sdk.Robot
import com.robotemi.sdk.navigation.model.Position
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1280dp")
class ControlScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * This is the same object the activity gets, because getInstance always returns the one lazy
     * instance.
     */
    private val robot = Robot.getInstance()

    @Before
    fun robotReadyWithNoLocations() {
        // A move left pending by an earlier test would otherwise land during this one and change
        // the position.
        robot.stopMovement()
        // locations returns a copy of the names, so deleting while iterating is fine; each delete
        // tells the locations listeners.
        robot.locations.forEach(robot::deleteLocation)
        robot.isReady = true
    }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * Fails when no node has exactly this text, and also when more than one does.
     */
    private fun shows(text: String) = rule.onNodeWithText(text).assertExists()

    /** Lets the robot's move arrive. */
    private fun arrive() {
        // Five seconds of looper time is well past the one-second delay after which a posted move
        // arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // Lets Compose recompose after the position listeners have run.
        rule.waitForIdle()
    }

    private fun moveTo(position: Position) {
        // Only posts the arrival; robot.position stays as it was until arrive() runs it.
        robot.goToPosition(position)
        arrive()
    }

    private fun selection() = rule.onNodeWithText("Saved locations (from temi)")

    private fun pick(location: String) {
        selection().performClick()
        // The chosen name can also be showing in the selection field, so the match is limited to
        // nodes inside the popup.
        rule.onNode(hasText(location) and hasAnyAncestor(isPopup())).performClick()
    }

    @Test
    fun statusFollowsLauncherAndRobot() {
        shows("Launcher present: no")
        val packages = shadowOf(rule.activity.packageManager)
        // Each launcher name is installed alone and removed again, so either name by itself has to
        // give "yes".
        for (launcher in listOf("com.roboteam.teamy.usa", "com.roboteam.teamy.china")) {
            packages.installPackage(PackageInfo().apply { packageName = launcher })
            rule.activityRule.scenario.recreate()
            shows("Launcher present: yes")
            packages.removePackage(launcher)
        }
        shows("Robot ready: yes")
        robot.isReady = false
        shows("Robot ready: no")
        robot.saveLocation("kitchen")
        robot.saveLocation("desk")
        // Two distinct names give 2; saving an existing name again would replace its position and
        // leave the count alone.
        shows("Saved locations: 2")
    }

    @Test
    fun robotButtonsAreDisabledWhileNotReady() {
        // A saved position and a saved location exist first, so Return and Go to saved location
        // are disabled by not being ready rather than by having nothing to act on.
        moveTo(Position(1f, 1f, 0f))
        click("Save position")
        robot.saveLocation("kitchen")
        robot.isReady = false
        listOf(
            "TTS test", "Save position", "Return", "Turn left", "Turn right",
            "List destinations", "Go to saved location", "Stop movement"
        ).forEach { rule.onNodeWithText(it).assertIsNotEnabled() }
    }

    @Test
    fun ttsTestSpeaks() {
        click("TTS test")
        // speak records the text at once, so no arrive() is needed.
        assertEquals("Starting...", robot.spoken.last())
    }

    @Test
    fun positionIsShownSavedAndReturnedTo() {
        // No position has arrived since this activity started, so dashes show even if the robot
        // keeps a position from an earlier test.
        shows("Current: x=—  y=—  yaw=—")
        val saved = Position(1.234f, -2f, 0.5f)
        moveTo(saved)
        // Two decimals: 1.234 becomes 1.23 and -2 becomes -2.00.
        shows("Current: x=1.23  y=-2.00  yaw=0.50")
        click("Save position")
        shows("Saved:   x=1.23  y=-2.00  yaw=0.50")
        moveTo(Position(3f, 4f, 0f))
        click("Return")
        arrive()
        // Position is a data class, so x, y and yaw must all match the saved one.
        assertEquals(saved, robot.position)
    }

    @Test
    fun turnsLeftThenRight() {
        moveTo(Position(0f, 0f, 0f))
        click("Turn left")
        arrive()
        // From yaw 0, Turn left ends at -π/4 radians, a 45° turn; the tolerance covers float
        // rounding of the radian conversion.
        assertEquals(-Math.PI.toFloat() / 4, robot.position.yaw, 1e-4f)
        click("Turn right")
        arrive()
        assertEquals(0f, robot.position.yaw, 1e-4f)
    }

    @Test
    fun goesToAListedDestination() {
        moveTo(Position(1f, 0f, 0f))
        robot.saveLocation("kitchen")
        moveTo(Position(5f, 2f, 0f))
        robot.saveLocation("desk")
        moveTo(Position(0f, 0f, 0f))
        click("List destinations")
        pick("desk")
        click("Go to saved location")
        arrive()
        // desk was saved while the robot stood at (5, 2).
        assertEquals(Position(5f, 2f, 0f), robot.position)
    }

    @Test
    fun stopKeepsTheRobotWhereItWas() {
        moveTo(Position(1f, 1f, 0f))
        click("Turn right")
        // Stop comes before any looper time passes, so the posted turn is cancelled and never
        // lands.
        click("Stop movement")
        arrive()
        assertEquals(Position(1f, 1f, 0f), robot.position)
    }

    @Test
    fun selectionFollowsTheRobotsLocations() {
        rule.onNodeWithText("Go to saved location").assertIsNotEnabled()
        robot.saveLocation("kitchen")
        // With one location saved, it is selected without being picked.
        selection().assert(hasText("kitchen"))
        rule.onNodeWithText("Go to saved location").assertIsEnabled()
        robot.saveLocation("desk")
        pick("desk")
        robot.saveLocation("hall")
        // A picked location stays selected when another is added.
        selection().assert(hasText("desk"))
        robot.deleteLocation("desk")
        // Deleting the selected location falls back to kitchen, the first one still saved, ahead
        // of hall.
        selection().assert(hasText("kitchen"))
    }
}
