/*
 * Adapts a per-item content-type function to the index-based form a lazy list asks for, by
 * applying it to items[index].
 */
package com.example.mydaba.ui.screens

import com.example.mydaba.data.entity.TripWithDetails

public class TripListItemContentTypeSelector(
    private val contentType: (TripWithDetails) -> Any?,
    private val items: List<TripWithDetails>,
) : Function1<Int, Any?> {
    public operator override fun invoke(index: Int): Any? {
        return contentType.invoke(items.get(index))
    }
}
