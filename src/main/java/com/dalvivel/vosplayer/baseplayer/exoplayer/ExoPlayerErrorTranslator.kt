/*
 * Maps ExoPlayer playback failures to the player's own PlaybackError codes. Only source errors are
 * told apart, by the class of their cause. HTTP response-code failures go to a helper that reads a
 * response header. Every result keeps the original exception.
 */
package com.dalvivel.vosplayer.baseplayer.exoplayer

import android.media.MediaCodec
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ParserException
import com.google.android.exoplayer2.drm.DrmSession
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.dalvivel.vosplayer.Constants
import com.dalvivel.vosplayer.ErrorCode
import com.dalvivel.vosplayer.PlaybackError

class ExoPlayerErrorTranslator {
    fun translate(error: ExoPlaybackException): PlaybackError {
        // Renderer, unexpected and other non-source errors all drop through to UNKNOWN.
        if (error.type == ExoPlaybackException.TYPE_SOURCE) {
            val cause = error.cause
            if (cause is ParserException) {
                return PlaybackError(
                    ErrorCode.MEDIA_ERROR,
                    cause.message ?: "Failed to parse media",
                    error
                )
            } else if (cause is HttpDataSource.InvalidResponseCodeException) {
                // This branch must come before the HttpDataSourceException one, because
                // InvalidResponseCodeException is a subclass of it and would otherwise get the
                // generic connection error.
                return translateInvalidResponseCodeException(error)
            } else if (cause is HttpDataSource.HttpDataSourceException) {
                return PlaybackError(
                    ErrorCode.CONNECTION_ERROR,
                    cause.message ?: "Failed to download media content",
                    error
                )
            } else if (cause is DrmSession.DrmSessionException) {
                // Prefers the message of the exception nested inside the DRM session error, since
                // the license server failure usually sits there. It falls back to the session
                // exception itself when nothing is nested.
                val drmCause = error.cause!!.cause ?: error.cause!!
                return PlaybackError(
                    ErrorCode.DRM_LICENSE_REQUEST_FAILED,
                    "Failed to get key from license server: ${drmCause.message}",
                    error
                )
            } else if (cause is MediaCodec.CryptoException) {
                return PlaybackError(
                    ErrorCode.DRM_PROTECTED_CONTENT,
                    error.cause?.message ?: "Failed to load DRM-protected content",
                    error
                )
            }
        }
        // Source errors whose cause matches none of the branches above also land here.
        return PlaybackError(
            ErrorCode.UNKNOWN,
            "Unknown error: ${error.message}",
            error
        )
    }

    private fun translateInvalidResponseCodeException(error: ExoPlaybackException): PlaybackError {
        val responseCodeException =
            error.cause as HttpDataSource.InvalidResponseCodeException
        // Header lookups yield a list of values, or null when the header is absent.
        val upstreamFailureHeader =
            responseCodeException.headerFields[Constants.HTTP_HEADER_UPSTREAM_REQUEST_FAILURE]
        return if (upstreamFailureHeader != null) {
            // The header's presence marks the failure as upstream, so it is reported as a
            // connection error. Multiple values are joined, for example ["a","b"] becomes "a, b".
            PlaybackError(
                ErrorCode.CONNECTION_ERROR,
                "Failed to download media content: ${upstreamFailureHeader.joinToString(", ")}",
                error
            )
        } else {
            PlaybackError(
                ErrorCode.HTTP_REQUEST_ERROR,
                "Unexpected response code ${responseCodeException.responseCode} for source URL",
                error
            )
        }
    }
}
