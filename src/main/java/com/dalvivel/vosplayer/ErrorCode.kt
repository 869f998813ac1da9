/*
 * Error categories: unknown, connection, HTTP, media, DRM and unsupported format.
 */
package com.dalvivel.vosplayer

enum class ErrorCode {
    UNKNOWN,
    CONNECTION_ERROR,
    HTTP_REQUEST_ERROR,
    MEDIA_ERROR,
    DRM_PROTECTED_CONTENT,
    DRM_LICENSE_REQUEST_FAILED,
    UNSUPPORTED_FORMAT
}
