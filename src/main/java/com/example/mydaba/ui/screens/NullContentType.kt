package com.example.mydaba.ui.screens

// Default content type: every item gets the same (null) type
object NullContentType : Function1<Any?, Any?> {
    /**
     * Returning null for every item puts all items in one shared type.
     */
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
