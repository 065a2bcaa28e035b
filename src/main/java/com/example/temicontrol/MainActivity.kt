/*
 * Builds a single Compose screen that drives a temi robot through the Robot singleton. It mirrors
 * readiness, saved location names and the live position into Compose state, and its buttons send
 * speech, turn, navigation and stop commands. Robot callbacks registered in a DisposableEffect
 * write into the same remembered state that the buttons read, so the screen recomposes whenever
 * the robot reports a change. Every robot command goes through a guard that runs it only while the
 * robot reports ready, and those buttons are also disabled until then. Two small cards render
 * status and position, and a helper checks for installed launcher packages.
 */
package com.example.temicontrol

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.example.temicontrol.ui.theme.TemiControlTheme
import com.robotemi.sdk.Robot
import com.robotemi.sdk.TtsRequest
import com.robotemi.sdk.listeners.OnLocationsUpdatedListener
import com.robotemi.sdk.listeners.OnRobotReadyListener
import com.robotemi.sdk.navigation.listener.OnCurrentPositionChangedListener
import com.robotemi.sdk.navigation.model.Position

/**
 * Hosts ControlScreen inside the app theme as the activity's whole content and keeps no state of
 * its own, since all screen state lives in remembered Compose state.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            TemiControlTheme {
                ControlScreen()
            }
        }
    }
}

@Composable
fun ControlScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Remembered so recompositions reuse one handle; the DisposableEffect below is keyed on it, so
    // a new instance would unregister and re-register every listener.
    val robot = remember { Robot.getInstance() }

    // Seeded from the robot's current flag so the buttons are correct before the first ready
    // callback arrives; the ready listener keeps it current afterwards.
    var isReady by remember { mutableStateOf(robot.isReady) }

    var locations by remember { mutableStateOf(robot.locations) }
    // Defaults to the first known location, or an empty string when the robot has none, which
    // keeps the Go button disabled through its isNotBlank check.
    var selectedLocation by remember { mutableStateOf(locations.firstOrNull() ?: "") }
    var expanded by remember { mutableStateOf(false) }

    // position is filled only by the position listener and stays null until the first report;
    // savedPosition is a snapshot taken by the Save button and is what Return navigates to.
    var position by remember { mutableStateOf<Position?>(null) }
    var savedPosition by remember { mutableStateOf<Position?>(null) }

    // Register temi listeners while this screen is on-screen.
    DisposableEffect(robot) {
        val readyListener = object : OnRobotReadyListener {
            override fun onRobotReady(ready: Boolean) {
                isReady = ready
            }
        }
        val locationsListener = object : OnLocationsUpdatedListener {
            override fun onLocationsUpdated(names: List<String>) {
                locations = names
                // Keeps the selection valid: with names ["A", "B"], a selection of "B" is kept, a
                // stale "C" becomes "A", and an empty list resets it to an empty string.
                if (selectedLocation.isBlank() || !names.contains(selectedLocation)) {
                    selectedLocation = names.firstOrNull() ?: ""
                }
            }
        }
        val positionListener = object : OnCurrentPositionChangedListener {
            override fun onCurrentPositionChanged(p: Position) {
                position = p
            }
        }

        robot.addOnRobotReadyListener(readyListener)
        robot.addOnLocationsUpdatedListener(locationsListener)
        robot.addOnCurrentPositionChangedListener(positionListener)
        // Removing the same listener instances on dispose stops robot callbacks from writing into
        // the state of a screen that has left composition.
        onDispose {
            robot.removeOnRobotReadyListener(readyListener)
            robot.removeOnLocationsUpdatedListener(locationsListener)
            robot.removeOnCurrentPositionChangedListener(positionListener)
        }
    }

    // Teamy presence is displayed in the status card.
    val teamyInstalled = remember {
        // Checks two package names and is true if either is found; remembered so the lookups run
        // once for the screen's lifetime rather than on every recomposition.
        isPackageInstalled(context, "com.roboteam.teamy.usa") ||
                isPackageInstalled(context, "com.roboteam.teamy.china")
    }

    // Runs a robot action only when the robot is ready; failures are swallowed.
    val guarded: (String, () -> Unit) -> Unit = remember {
        { _, block ->
            if (isReady) {
                // isReady is read through its state delegate at call time, so this lambda,
                // remembered once, still sees the latest readiness; the first argument is only a
                // label and the guard ignores it.
                try {
                    block()
                } catch (_: Throwable) {
                }
            }
        }
    }

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text(
                text = "TemiControl",
                style = MaterialTheme.typography.headlineMedium
            )

            TemiStatusCard(
                launcherPresent = teamyInstalled,
                robotReady = isReady,
                locations = locations
            )

            // Both the enabled flag and the guard test isReady; the guard also covers a click that
            // lands after readiness has dropped but before recomposition.
            Button(
                onClick = { guarded("TTS") { robot.speak(TtsRequest.create("Starting...", true)) } },
                enabled = isReady
            ) { Text("TTS test") }

            PositionCard(position = position, savedPosition = savedPosition)

            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Copies the current Position reference, so it needs at least one position report;
                // until the listener fires the button stays disabled.
                Button(
                    onClick = { savedPosition = position },
                    enabled = isReady && position != null
                ) { Text("Save position") }

                OutlinedButton(
                    onClick = {
                        val p = savedPosition
                        if (p != null) guarded("GoToPosition") { robot.goToPosition(p) }
                    },
                    enabled = isReady && savedPosition != null
                ) { Text("Return") }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Left and right differ only in the sign of the first turnBy argument, -45 versus
                // 45, with the same 0.6f second argument.
                OutlinedButton(
                    onClick = { guarded("Turn left") { robot.turnBy(-45, 0.6f) } },
                    enabled = isReady
                ) { Text("Turn left") }

                OutlinedButton(
                    onClick = { guarded("Turn right") { robot.turnBy(45, 0.6f) } },
                    enabled = isReady
                ) { Text("Turn right") }
            }

            Button(
                onClick = {
                    guarded("List destinations") {
                        // Pulls the list on demand and applies the same selection repair as the
                        // locations listener, so a manual refresh and a pushed update leave the
                        // state alike.
                        locations = robot.locations
                        if (selectedLocation.isBlank() || !locations.contains(selectedLocation)) {
                            selectedLocation = locations.firstOrNull() ?: ""
                        }
                    }
                },
                enabled = isReady
            ) { Text("List destinations") }

            // The menu lists whatever is in locations; picking an item only sets selectedLocation,
            // and the robot moves only when the Go button is pressed.
            ExposedDropdownMenuBox(
                expanded = expanded,
                onExpandedChange = { expanded = !expanded }
            ) {
                // Read-only field anchored to the menu; it is disabled while the list is empty, so
                // an empty robot map leaves nothing to pick.
                TextField(
                    value = selectedLocation,
                    onValueChange = { /* readonly */ },
                    modifier = Modifier
                        .fillMaxWidth()
                        .menuAnchor(),
                    enabled = isReady && locations.isNotEmpty(),
                    readOnly = true,
                    label = { Text("Saved locations (from temi)") },
                    trailingIcon = {
                        ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
                    },
                    colors = ExposedDropdownMenuDefaults.textFieldColors()
                )

                ExposedDropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false }
                ) {
                    locations.forEach { loc ->
                        DropdownMenuItem(
                            text = { Text(loc) },
                            onClick = {
                                selectedLocation = loc
                                expanded = false
                            }
                        )
                    }
                }
            }

            // Sends the selected name to goTo; the enabled check keeps an empty name from being
            // sent.
            Button(
                onClick = { guarded("Go to $selectedLocation") { robot.goTo(selectedLocation) } },
                enabled = isReady && selectedLocation.isNotBlank()
            ) { Text("Go to saved location") }

            // Guarded like the other commands, so a stop request does nothing while the robot is
            // not ready.
            Button(
                onClick = { guarded("Stop movement") { robot.stopMovement() } },
                enabled = isReady
            ) { Text("Stop movement") }
        }
    }
}

/**
 * Shows three values passed in by ControlScreen; the location count is locations.size, so it reads
 * 0 until the robot reports names.
 */
@Composable
private fun TemiStatusCard(
    launcherPresent: Boolean,
    robotReady: Boolean,
    locations: List<String>,
    modifier: Modifier = Modifier,
) {
    Card(modifier = modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(text = "temi status", style = MaterialTheme.typography.titleMedium)
            Text(text = "Launcher present: ${if (launcherPresent) "yes" else "no"}")
            Text(text = "Robot ready: ${if (robotReady) "yes" else "no"}")
            Text(text = "Saved locations: ${locations.size}")
        }
    }
}

@Composable
private fun PositionCard(
    position: Position?,
    savedPosition: Position?,
    modifier: Modifier = Modifier,
) {
    // Formats a nullable coordinate with two decimals in the default locale, so 2.5f gives "2.50";
    // null, as before the first report or before any save, shows a dash.
    fun fmt(v: Float?): String = v?.let { String.format("%.2f", it) } ?: "—"

    Card(modifier = modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(text = "position", style = MaterialTheme.typography.titleMedium)
            Text(
                text = "Current: x=${fmt(position?.x)}  y=${fmt(position?.y)}  yaw=${fmt(position?.yaw)}",
                style = MaterialTheme.typography.bodyMedium
            )
            Text(
                text = "Saved:   x=${fmt(savedPosition?.x)}  y=${fmt(savedPosition?.y)}  yaw=${fmt(savedPosition?.yaw)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

/**
 * getPackageInfo throws NameNotFoundException for a package it cannot find, which becomes false; a
 * normal return means the package was found.
 */
private fun isPackageInstalled(context: Context, packageName: String): Boolean {
    return try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (_: PackageManager.NameNotFoundException) {
        false
    }
}

/**
 * Renders ControlScreen inside the app theme for the IDE preview.
 */
@Preview(showBackground = true)
@Composable
private fun ControlScreenPreview() {
    TemiControlTheme {
        ControlScreen()
    }
}
