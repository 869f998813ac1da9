/*
 * Tests how ExoPlayerErrorTranslator turns an ExoPlaybackException into a PlaybackError code and
 * message. Source errors are sorted by their cause: parser problems, HTTP response codes,
 * connection failures and DRM session failures each map to their own code. Any other cause becomes
 * UNKNOWN, and so does a non-source error. Each translated source error is checked to keep the
 * original exception as its cause.
 */
package com.dalvivel.vosplayer.baseplayer.exoplayer

import android.net.Uri
import com.dalvivel.vosplayer.ErrorCode
import com.dalvivel.vosplayer.PlaybackError
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ParserException
import com.google.android.exoplayer2.drm.DrmSession
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.HttpDataSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class ExoPlayerErrorTranslatorTest {
    /**
     * The HTTP exceptions require a DataSpec, and the test never sends a request to its URI.
     */
    private val spec = DataSpec(Uri.parse("http://127.0.0.1/a.mpd"))

    private fun source(cause: IOException): PlaybackError {
        val error = ExoPlaybackException.createForSource(cause)
        // Beyond returning the result, this asserts that the PlaybackError's cause is the very
        // ExoPlaybackException that was passed in.
        return ExoPlayerErrorTranslator().translate(error).also { assertSame(error, it.cause) }
    }

    private fun assertError(code: ErrorCode, message: String, actual: PlaybackError) {
        assertEquals(code, actual.code)
        assertEquals(message, actual.message)
    }

    @Test
    fun sourceCausesMapToTheirCodes() {
        assertError(ErrorCode.MEDIA_ERROR, "bad box", source(ParserException("bad box")))
        assertError(ErrorCode.HTTP_REQUEST_ERROR, "Unexpected response code 404 for source URL",
            source(HttpDataSource.InvalidResponseCodeException(404, "Not Found", emptyMap(), spec, ByteArray(0))))
        assertError(ErrorCode.CONNECTION_ERROR, "refused",
            source(HttpDataSource.HttpDataSourceException("refused", spec, HttpDataSource.HttpDataSourceException.TYPE_OPEN)))
        assertError(ErrorCode.DRM_LICENSE_REQUEST_FAILED, "Failed to get key from license server: denied",
            source(DrmSession.DrmSessionException(IOException("denied"))))
        // A plain IOException matches none of the known types, so the message is built from the
        // wrapping exception's text rather than from the cause's message, disk.
        assertError(ErrorCode.UNKNOWN, "Unknown error: Source error", source(IOException("disk")))
    }

    @Test
    fun upstreamFailureHeaderTurnsAResponseCodeIntoAConnectionError() {
        // With this header present, its values are joined with commas into the message, and the
        // 502 becomes a CONNECTION_ERROR instead of an HTTP_REQUEST_ERROR.
        val headers = mapOf("X-VOSPLAYER-UPSTREAM-REQUEST-FAILURE" to listOf("timeout", "reset"))
        assertError(ErrorCode.CONNECTION_ERROR, "Failed to download media content: timeout, reset",
            source(HttpDataSource.InvalidResponseCodeException(502, "Bad Gateway", headers, spec, ByteArray(0))))
    }

    @Test
    fun nonSourceErrorsAreUnknownWhateverTheirCause() {
        // A renderer error whose cause would give MEDIA_ERROR as a source error still becomes
        // UNKNOWN, so the error type is checked before the cause.
        val error = ExoPlaybackException.createForRenderer(ParserException("decoder"))
        assertEquals(ErrorCode.UNKNOWN, ExoPlayerErrorTranslator().translate(error).code)
    }
}
