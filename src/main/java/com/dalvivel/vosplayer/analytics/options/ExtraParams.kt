/*
 * Holds analytics extra parameters keyed by integer index, collected by the builder in insertion
 * order.
 */
package com.dalvivel.vosplayer.analytics.options

data class ExtraParams(
    val params: Map<Int, String>
) {
    data class Builder(
        var params: MutableMap<Int, String>? = null
    ) {
        fun setParam(index: Int, value: String) = apply {
            if (params == null) {
                params = LinkedHashMap()
            }
            params!!.put(index, value)
        }

        /**
         * Requires at least one setParam call, or params is null and !! throws.
         */
        fun build() = ExtraParams(params!!.toMap())
    }
}
