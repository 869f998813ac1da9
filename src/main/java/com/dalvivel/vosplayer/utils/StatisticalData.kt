/*
 * Pairs a computed statistic with the number of samples it came from.
 */
package com.dalvivel.vosplayer.utils

data class StatisticalData(
  val data: Double,
  val sampleSize: Int
)
