package com.example.mydaba.ui.screens

// Maps a list position to the content type of the item at that position
class ItemContentTypeAt(
    private val contentType: Function1<Any?, Any?>, private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * The index must be within items; the item, even null, goes to contentType.
     */
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items.get(index))
    }
}
