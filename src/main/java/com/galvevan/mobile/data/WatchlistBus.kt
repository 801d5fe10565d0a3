/*
 * Holds the current profile's watchlist item ids in memory as a StateFlow, so collectors see every
 * change.
 */
package com.galvevan.mobile.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 内存态当前 profile watchlist 条目 id 集合。
 */
object WatchlistBus {
    private val _ids = MutableStateFlow<Set<Long>>(emptySet())
    val ids: StateFlow<Set<Long>> = _ids.asStateFlow()

    /**
     * Each mutation assigns a new set instead of editing in place, so the StateFlow emits;
     * duplicate ids collapse through toSet.
     */
    fun replaceAll(newIds: Collection<Long>) { _ids.value = newIds.toSet() }
    fun add(itemId: Long) { _ids.value = _ids.value + itemId }
    fun remove(itemId: Long) { _ids.value = _ids.value - itemId }
    fun clear() { _ids.value = emptySet() }
    fun contains(itemId: Long): Boolean = itemId in _ids.value
}
