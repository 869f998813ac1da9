package com.dalvivel.vosplayer

import com.dalvivel.vosplayer.retry.RetryPolicy

/**
 * The properties are read-only from outside. The constructor values are copied into them in init.
 */
class MediaInfo(
    urls: Array<String>,
    originalUrls: Array<String>,
    title: String,
    isLive: Boolean = false,
    isLowLatency: Boolean = false,
    drmInfo: DrmInfo? = null,
    retryPolicy: RetryPolicy? = null,
    adTagUrl: String = "",
    thumbnailUrl: String = ""
) {

    /**
     * The URLs of the media
     */
    val urls: Array<String> = urls

    /**
     * The original input url by caller.
     */
    val originalUrls: Array<String> = originalUrls

    /**
     * Indicates if the media is being played in live mode or not
     */
    var isLive = false
        private set

    /**
     * Indicates if the media is being played in low latency mode or not
     */
    var isLowLatency = false
        private set

    /**
     * The title of the media
     */
    var title = ""
        private set

    var drmInfo: DrmInfo? = null
        private set

    /**
     * The retry policy
     */
    var retryPolicy: RetryPolicy? = null
        private set

    /**
     * The VAST Ad Tag Url
     */
    val adTagUrl: String

    /**
     * The thumbnail url
     */
    val thumbnailUrl: String

    /**
     * This block runs after the property initializers above, so the constructor values replace the
     * defaults. Moving it above the declarations would let the defaults win. adTagUrl and
     * thumbnailUrl have no initializer and must be assigned here.
     */
    init {
        this.isLive = isLive
        this.isLowLatency = isLowLatency
        this.title = title
        this.drmInfo = drmInfo
        this.retryPolicy = retryPolicy
        this.adTagUrl = adTagUrl
        this.thumbnailUrl = thumbnailUrl
    }

    class Builder {
        /**
         * This stays null until a urls call. build() then throws NullPointerException, though an
         * empty list is accepted.
         */
        private var urls: MutableList<String>? = null
        private var isLive = false
        private var isLowLatency = false
        private var title = ""

        private var drmInfo: DrmInfo? = null


        private var retryPolicy: RetryPolicy? = null

        private var adTagUrl = ""

        private var thumbnailUrl = ""

        /**
         * Initial the builder with the collection of URLs
         * @param value URLs pointed to media
         */
        fun urls(value: List<String>): Builder {
            // Repeated calls append rather than replace, and duplicates are kept.
            if (urls == null) {
                urls = ArrayList()
            }
            urls?.addAll(value)
            return this
        }

        /**
         * Initial the builder with the URLs
         * @param values URLs pointed to media
         */
        fun urls(vararg values: String): Builder {
            if (urls == null) {
                urls = ArrayList()
            }

            for (value in values)
                urls?.add(value)

            return this
        }

        /**
         * Assign the title to the builder
         * @param value the title to add to the builder
         */
        fun title(value: String): Builder {
            this.title = value
            return this
        }

        /**
         * Assign the value to the builder
         * @param value whether or not media is in live mode
         */
        fun isLive(value: Boolean): Builder {
            this.isLive = value
            return this
        }

        /**
         * Assign the value to the builder
         * @param value whether or not media is in low latency mode
         */
        fun isLowLatency(value: Boolean): Builder {
            this.isLowLatency = value
            return this
        }

        /**
         * Calling with no argument or null clears any DRM info set earlier.
         */
        fun drmInfo(drmInfo: DrmInfo? = null): Builder {
            this.drmInfo = drmInfo
            return this
        }

        /**
         * @param drmScheme the drm scheme
         * @param drmLicenseUrl the URL pointed to DRM server
         * @param drmKeyRequestProperties the key-value of HTTP request headers of the license
         * @param keyRotation enable composite key request
         */
        fun drmInfo(drmScheme: DrmInfo.DrmScheme, drmLicenseUrl: String, drmKeyRequestProperties: Map<String, String>? = null, keyRotation: Boolean = false): Builder {
            // This replaces any earlier drmInfo rather than merging with it.
            this.drmInfo = DrmInfo(drmScheme, drmLicenseUrl, drmKeyRequestProperties?.toMutableMap(), keyRotation)
            return this
        }

        /**
         * Assign the value to the builder
         * @param retryPolicy the retry policy value to add to the builder
         */
        fun retryPolicy(retryPolicy: RetryPolicy?): Builder {
            this.retryPolicy = retryPolicy
            return this
        }

        fun adTagUrl(adTagUrl: String = ""): Builder {
            this.adTagUrl = adTagUrl
            return this
        }

        fun thumbnailUrl(value: String): Builder {
            this.thumbnailUrl = value
            return this
        }

        /**
         * Builds the instance with the given parameters
         * @return `MediaInfo`
         */
        fun build(): MediaInfo {
            // Both arrays are built from the same list, each as a new copy. Later builder calls do
            // not change the built MediaInfo.
            return MediaInfo(urls!!.toTypedArray(), urls!!.toTypedArray(), title, isLive, isLowLatency, drmInfo, retryPolicy, adTagUrl, thumbnailUrl)
        }
    }
}
