/*
 * MediaTime variant that holds an absolute wall-clock Date.
 */
package com.dalvivel.vosplayer.timeline

import java.util.Date

internal data class WallClockTime(val date: Date) : MediaTime
