/*
 * Turns a per-item key function into an index-based one by applying it to items[index].
 */
package com.example.mydaba.ui.screens

import com.example.mydaba.data.entity.TripWithDetails

public class TripListItemKeySelector(
    private val key: (TripWithDetails) -> Any?,
    private val items: List<TripWithDetails>,
) : Function1<Int, Any?> {
    public operator override fun invoke(index: Int): Any? {
        return key.invoke(items.get(index))
    }
}
