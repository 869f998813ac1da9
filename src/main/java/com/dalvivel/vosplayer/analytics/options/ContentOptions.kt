package com.dalvivel.vosplayer.analytics.options

/**
 * Optional descriptive fields about the content; the metadata provider shown reads only title,
 * which overrides the media title.
 */
data class ContentOptions(
    val title: String? = null,
    val program: String? = null,
    val duration: Double? = null,
    val isLive: Boolean? = null,
    val resource: String? = null,
    val cdn: String? = null,
    val streamingProtocol: String? = null,
    val metaData: Map<String, String>? = null
)
