package com.example.mydaba.ui.screens

// Maps a list position to the key of the item at that position
class ItemKeyAt(
    private val key: Function1<Any?, Any?>, private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * The index must be within items; the item, even null, goes to key.
     */
    override fun invoke(index: Int): Any? {
        return key.invoke(items.get(index))
    }
}
