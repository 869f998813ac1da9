/*
 * Ad lifecycle player event with a type and an optional message, which defaults to empty.
 */
package com.dalvivel.vosplayer.event

class AdEvent(val type: AdEventType, val message: String = ""): PlayerEvent() {
    enum class AdEventType {
        LOADED,
        STARTED,
        ERROR
    }
}
