/*
 * Enumerates two detail levels, complete or summary, as a closed choice.
 */
package com.example.mydaba.ui.components

enum class DetailLevel {
    COMPLETE, SUMMARY
}
