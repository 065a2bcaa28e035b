// Stand-in for the temi SDK's listeners (see com.robotemi.sdk.Robot).
package com.robotemi.sdk.listeners

interface OnRobotReadyListener {
    fun onRobotReady(ready: Boolean)
}

interface OnLocationsUpdatedListener {
    fun onLocationsUpdated(names: List<String>)
}
