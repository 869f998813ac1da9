/*
 * Keeps the newest maxHistory samples, dropping the oldest first, and reports the minimum of the
 * latest ones.
 */
package com.dalvivel.vosplayer.utils

internal class StatisticalTracker(val maxHistory: Int) {
  private var samples = mutableListOf<Double>()

  fun reset() {
    samples.clear()
  }

  fun feedSample(sample: Double) {
    samples.add(sample)
    if (samples.size > maxHistory) {
      samples.removeAt(0)
    }
  }

  /**
   * Returns the minimum of the [numSamples] latest samples.
   */
  fun getMinimum(numSamples: Int): StatisticalData {
    val sampledSamples = samples.takeLast(numSamples)
    // With fewer stored samples than numSamples, sampleSize is smaller than requested; an empty
    // window gives 0.0 with sampleSize 0.
    return StatisticalData(data = sampledSamples.minOrNull() ?: 0.0, sampleSize = sampledSamples.size)
  }
}
