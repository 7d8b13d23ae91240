/*
 * Returns null for any item, so all rows report the same content type.
 */
package com.example.mydaba.ui.screens

public object TripListItemDefaultContentType : Function1<Any?, Any?> {
    public operator override fun invoke(item: Any?): Any? {
        return null
    }
}
