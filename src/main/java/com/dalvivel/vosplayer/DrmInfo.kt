/*
 * Holds DRM settings for playback: scheme, license URL, extra key request headers, key rotation
 * flag and optional clear keys. equals and hashCode are overridden so the clear-key ByteArray
 * compares by content rather than by reference. The nested Builder collects values through
 * chainable setters, and build() requires a scheme to have been set.
 */
package com.dalvivel.vosplayer

/**
 * Helper for building DRM meta data.
 * @property drmScheme The Scheme of DRM.
 * @property drmLicenseUrl The license server url.
 * @property drmKeyRequestProperties Any additional key request header properties
 * @property drmKeyRotation The flag to indicate the key rotation
 */
data class DrmInfo(
    val drmScheme: DrmScheme = DrmScheme.WIDEVINE,
    val drmLicenseUrl: String? = "",
    val drmKeyRequestProperties: MutableMap<String, String>? = null,
    val drmKeyRotation: Boolean = false,
    val drmClearKeys: ByteArray? = null
) {
    /**
     * Each scheme carries a lowercase name in string.
     */
    enum class DrmScheme(val string: String) {
        WIDEVINE("widevine"),
        PLAYREADY("playready"),
        CLEARKEY("clearkey")
    }

    /**
     * Two instances are equal only when both clear-key arrays are null or both hold the same
     * bytes.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DrmInfo

        if (drmScheme != other.drmScheme) return false
        if (drmLicenseUrl != other.drmLicenseUrl) return false
        if (drmKeyRequestProperties != other.drmKeyRequestProperties) return false
        if (drmKeyRotation != other.drmKeyRotation) return false
        if (drmClearKeys != null) {
            if (other.drmClearKeys == null) return false
            if (!drmClearKeys.contentEquals(other.drmClearKeys)) return false
        } else if (other.drmClearKeys != null) return false

        return true
    }

    /**
     * Uses contentHashCode so instances with equal key bytes hash alike, matching equals.
     */
    override fun hashCode(): Int {
        var result = drmScheme.hashCode()
        result = 31 * result + (drmLicenseUrl?.hashCode() ?: 0)
        result = 31 * result + (drmKeyRequestProperties?.hashCode() ?: 0)
        result = 31 * result + drmKeyRotation.hashCode()
        result = 31 * result + (drmClearKeys?.contentHashCode() ?: 0)
        return result
    }

    /**
     * Unlike the constructor defaults, the builder starts with a null scheme and URL and an empty,
     * non-null header map.
     */
    class Builder {
        var drmScheme: DrmScheme? = null
        var drmLicenseUrl: String? = null
        /**
         * build() passes this same map into DrmInfo, so headers added later through this builder
         * also appear in instances already built.
         */
        var drmKeyRequestProperties: MutableMap<String, String> = mutableMapOf()
        var drmMultiSession: Boolean = false
        var drmClearKeys: ByteArray? = null

        fun scheme(scheme: DrmScheme): Builder {
            drmScheme = scheme
            return this
        }

        fun licenseUrl(url: String): Builder {
            drmLicenseUrl = url
            return this
        }

        /**
         * Adding an existing key replaces its earlier value.
         */
        fun addKeyRequestProperty(key: String, value: String): Builder {
            drmKeyRequestProperties.put(key, value)
            return this
        }

        /**
         * Stored as drmMultiSession, which build() passes as drmKeyRotation.
         */
        fun keyRotation(bool: Boolean): Builder {
            drmMultiSession = bool
            return this
        }
        fun clearKeys(keys: ByteArray): Builder {
            drmClearKeys = keys
            return this
        }

        /**
         * Throws NullPointerException if scheme() was never called.
         */
        fun build(): DrmInfo {
            return DrmInfo(
                drmScheme!!,
                drmLicenseUrl,
                drmKeyRequestProperties,
                drmMultiSession,
                drmClearKeys
            )
        }
    }
}
