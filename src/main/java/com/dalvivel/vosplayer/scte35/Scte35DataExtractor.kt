/*
 * Finds the text between the first <scte35:Binary> and </scte35:Binary> tags in bytes read as XML
 * and Base64-decodes it into raw bytes, returning null when the start tag is absent;
 * isScte35Message only checks that the start tag is present.
 */
package com.dalvivel.vosplayer.scte35

import android.util.Base64

internal class Scte35DataExtractor() {
  fun isScte35Message(binaryXml: ByteArray): Boolean {
    val xml = String(binaryXml)
    if (xml.contains(START_TAG)) {
      return true
    }
    return false
  }

  fun extractData(binaryXml: ByteArray): ByteArray? {
    val xml = String(binaryXml)
    // Checking for the start tag first means extractDataString only runs when indexOf finds it.
    if (xml.contains(START_TAG)) {
      val base64String = extractDataString(xml)
      if (base64String == null) {
        return null
      }
      return Base64.decode(base64String, Base64.DEFAULT)
    }
    return null
  }

  private fun extractDataString(xml: String): String? {
    val startIndex = xml.indexOf(START_TAG) + START_TAG.length
    val endIndex = xml.indexOf(END_TAG)

    if (startIndex < 0 || endIndex < 0) {
      return null
    } else {
      return xml.substring(startIndex, endIndex)
    }
  }

  companion object {
    const val START_TAG = "<scte35:Binary>"
    const val END_TAG = "</scte35:Binary>"
  }
}
