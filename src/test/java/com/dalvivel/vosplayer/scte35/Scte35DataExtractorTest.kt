/*
 * Tests Scte35DataExtractor on event payloads. A message is recognised by its scte35:Binary
 * opening tag. extractData returns the Base64 content of a closed Binary element as raw section
 * bytes, and returns null for anything else.
 */
package com.dalvivel.vosplayer.scte35

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Scte35DataExtractorTest {
    private val extractor = Scte35DataExtractor()

    @Test
    fun binaryElementIsDecodedFromBase64() {
        // The Event payload of stubs/media/dash/manifest-scte35.mpd.
        val xml = "<scte35:Signal><scte35:Binary>/DAlAAAAAAAAAP/wFAUAAAABf+/+AAK/IP4AAr8gAAEAAAAAKgYRyA==</scte35:Binary></scte35:Signal>"
        assertTrue(extractor.isScte35Message(xml.toByteArray()))
        val section = extractor.extractData(xml.toByteArray())!!
        // Only the length and two bytes of the decoded section are checked, not its whole content.
        assertEquals(40, section.size)
        assertEquals(0xFC.toByte(), section[0])
        assertEquals(0x25.toByte(), section[2])
    }

    @Test
    fun otherPayloadsGiveNoData() {
        val overlay = """[{"playTime":0,"text":"Overlay one"}]""".toByteArray()
        assertFalse(extractor.isScte35Message(overlay))
        // JSON overlay text is neither recognised nor extracted.
        assertNull(extractor.extractData(overlay))
        val unclosed = "<scte35:Binary>/DAR".toByteArray()
        assertTrue("the opening tag alone marks a message", extractor.isScte35Message(unclosed))
        // Without a closing tag, recognition still succeeds but extraction yields null, so a true
        // isScte35Message does not promise data.
        assertNull(extractor.extractData(unclosed))
    }
}
