// Stand-in for the temi SDK and the robot, which these machines lack: only what MainActivity.kt
// calls, plus the robot's own side (ready, save and delete a location) and what a run may read.
package com.robotemi.sdk

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.robotemi.sdk.listeners.OnLocationsUpdatedListener
import com.robotemi.sdk.listeners.OnRobotReadyListener
import com.robotemi.sdk.navigation.listener.OnCurrentPositionChangedListener
import com.robotemi.sdk.navigation.model.Position

class TtsRequest private constructor(val speech: String, val isShowOnConversationLayer: Boolean) {
    companion object {
        fun create(speech: String, isShowOnConversationLayer: Boolean) = TtsRequest(speech, isShowOnConversationLayer)
    }
}

class Robot private constructor() {
    private val readyListeners = mutableListOf<OnRobotReadyListener>()
    private val locationsListeners = mutableListOf<OnLocationsUpdatedListener>()
    private val positionListeners = mutableListOf<OnCurrentPositionChangedListener>()
    private val saved = linkedMapOf<String, Position>()
    private val handler = Handler(Looper.getMainLooper())

    /** Set by the robot's own side, as its launcher does on a real temi. */
    var isReady = false
        set(value) {
            field = value
            readyListeners.toList().forEach { it.onRobotReady(value) }
        }

    var position = Position(0f, 0f, 0f)
        private set

    /** What the robot has said, oldest first. */
    val spoken = mutableListOf<String>()

    /** The names of the locations saved on the robot. */
    val locations: List<String> get() = saved.keys.toList()

    fun addOnRobotReadyListener(listener: OnRobotReadyListener) { readyListeners += listener }
    fun removeOnRobotReadyListener(listener: OnRobotReadyListener) { readyListeners -= listener }
    fun addOnLocationsUpdatedListener(listener: OnLocationsUpdatedListener) { locationsListeners += listener }
    fun removeOnLocationsUpdatedListener(listener: OnLocationsUpdatedListener) { locationsListeners -= listener }
    fun addOnCurrentPositionChangedListener(listener: OnCurrentPositionChangedListener) { positionListeners += listener }
    fun removeOnCurrentPositionChangedListener(listener: OnCurrentPositionChangedListener) { positionListeners -= listener }

    /** The robot's own side: saves where it stands under [name]. */
    fun saveLocation(name: String) {
        saved[name] = position
        locationsChanged()
    }

    /** The robot's own side: deletes the location saved under [name]. */
    fun deleteLocation(name: String) {
        if (saved.remove(name) != null) locationsChanged()
    }

    /**
     * Only logs and records the text; a real temi speaks it aloud.
     */
    fun speak(request: TtsRequest) {
        Log.i("Robot", request.speech)
        spoken += request.speech
    }

    fun goTo(location: String) {
        saved[location]?.let(::moveTo)
    }

    fun goToPosition(position: Position) = moveTo(position)

    /**
     * speed is ignored here and the turn lands after the fixed delay, while on a real temi speed
     * sets how fast it turns.
     */
    fun turnBy(degrees: Int, speed: Float) =
        moveTo(position.copy(yaw = position.yaw + Math.toRadians(degrees.toDouble()).toFloat()))

    /** Cancels a move that hasn't arrived: the robot stays where it is. */
    fun stopMovement() = handler.removeCallbacksAndMessages(null)

    private fun locationsChanged() {
        val names = locations
        locationsListeners.toList().forEach { it.onLocationsUpdated(names) }
    }

    // The robot arrives a while later; only then does its position change.
    private fun moveTo(target: Position) {
        stopMovement()
        handler.postDelayed({
            position = target
            positionListeners.toList().forEach { it.onCurrentPositionChanged(target) }
        }, MOVE_MILLIS)
    }

    companion object {
        /**
         * Every move arrives after this same second, however far it goes, while a real temi takes
         * as long as the drive does.
         */
        private const val MOVE_MILLIS = 1000L
        private val robot by lazy { Robot() }

        fun getInstance() = robot
    }
}
