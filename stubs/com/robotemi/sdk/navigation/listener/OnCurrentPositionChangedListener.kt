// Stand-in for the temi SDK's listener (see com.robotemi.sdk.Robot).
package com.robotemi.sdk.navigation.listener

import com.robotemi.sdk.navigation.model.Position

interface OnCurrentPositionChangedListener {
    fun onCurrentPositionChanged(p: Position)
}
