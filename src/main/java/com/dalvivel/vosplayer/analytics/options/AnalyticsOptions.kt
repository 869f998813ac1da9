package com.dalvivel.vosplayer.analytics.options

/**
 * Groups the optional content and extra-parameter settings read by analytics.
 */
data class AnalyticsOptions(
    val contentOptions: ContentOptions? = null,
    val extraParams: ExtraParams? = null
)
