package com.dalvivel.playersdk.tvdemoplayer

import com.dalvivel.vosplayertvdemo.AssetItem

data class AssetItemList(val assets: MutableList<AssetItem> = mutableListOf()) {
    
    /**
     * Returns null when the list is empty or the asset is not in it.
     */
    fun getNextAsset(asset: AssetItem): AssetItem? {
        if (assets.isEmpty()) return null
        // indexOf matches by equals(), so with duplicates the first occurrence decides the
        // neighbour.
        var index = assets.indexOf(asset)
        if (index < 0) return null;
        // wraps around to the first asset after the last one
        ++index
        index %= assets.size
        return assets[index]
    }

    fun getPreviousAsset(asset: AssetItem): AssetItem? {
        if (assets.isEmpty()) return null;

        var index = assets.indexOf(asset)
        if (index < 0) return null

        // wraps around to the last asset before the first one
        --index
        // Adding size keeps the index non-negative: with 3 assets, -1 becomes 2.
        index = (index + assets.size) % assets.size
        return assets[index]
    }

    fun contains(asset: AssetItem): Boolean {
        return assets.indexOf(asset) >= 0
    }

    fun getIndex(asset: AssetItem): Int {
        return assets.indexOf(asset)
    }
}
