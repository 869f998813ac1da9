/*
 * Unit tests for AssetItemList's neighbour lookup: getNextAsset and getPreviousAsset step one
 * place along a list and wrap at both ends. An item absent from the list, or any item looked up in
 * an empty list, gets null from both, false from contains and -1 from getIndex.
 */
package com.dalvivel.playersdk.tvdemoplayer

import com.dalvivel.vosplayertvdemo.AssetItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class AssetItemListTest {
    private val a = AssetItem("A", listOf("http://a"))
    private val b = AssetItem("B", listOf("http://b"))
    private val c = AssetItem("C", listOf("http://c"))

    @Test
    fun neighboursWrapAroundBothEnds() {
        // With a, b, c the next of c wraps to a, and the previous of a wraps to c.
        val list = AssetItemList(mutableListOf(a, b, c))
        assertEquals(b, list.getNextAsset(a))
        assertEquals(a, list.getNextAsset(c))
        assertEquals(a, list.getPreviousAsset(b))
        assertEquals(c, list.getPreviousAsset(a))
        // Items are found by value: an equal copy has the same neighbours.
        assertEquals(a, list.getNextAsset(c.copy()))
    }

    @Test
    fun itemNotInListHasNoNeighbours() {
        val list = AssetItemList(mutableListOf(a, b))
        assertNull(list.getNextAsset(c))
        assertNull(list.getPreviousAsset(c))
        assertFalse(list.contains(c))
        assertEquals(-1, list.getIndex(c))
        assertNull(AssetItemList().getNextAsset(a))
        assertNull(AssetItemList().getPreviousAsset(a))
    }
}
