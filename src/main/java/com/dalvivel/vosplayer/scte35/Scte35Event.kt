/*
 * Holds one SCTE-35 event with its raw payload; equals and hashCode are overridden so that two
 * events match by the contents of data rather than by array identity.
 */
package com.dalvivel.vosplayer.scte35

data class Scte35Event(
  val id: Long,
  val value: String,
  val durationUs: Long,
  val data: ByteArray,
  val presentationTimeUs: Long
) {
  override fun equals(other: Any?): Boolean {
    if (other !is Scte35Event) return false
    if (id != other.id) return false
    if (value != other.value) return false
    if (durationUs != other.durationUs) return false
    if (presentationTimeUs != other.presentationTimeUs) return false
    if (!data.contentEquals(other.data)) return false
    return true
  }

  override fun hashCode(): Int {
    var result = id.hashCode()
    result = 31 * result + value.hashCode()
    result = 31 * result + durationUs.hashCode()
    // contentHashCode keeps hashCode consistent with the contentEquals check in equals.
    result = 31 * result + data.contentHashCode()
    result = 31 * result + presentationTimeUs.hashCode()
    return result
  }
}
