// Stand-in for the temi SDK's position (see com.robotemi.sdk.Robot): yaw in radians.
package com.robotemi.sdk.navigation.model

data class Position(val x: Float, val y: Float, val yaw: Float)
