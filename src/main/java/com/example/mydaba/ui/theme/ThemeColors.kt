package com.example.mydaba.ui.theme

// The Color.kt colours under the lower-case names that the screens use. They live in their own
// file because same-named top-level vals in Color.kt would clash with its getters.
val textPrimary = TextPrimary
val textSecondary = TextSecondary
val textTertiary = TextTertiary
val textQuaternary = TextQuaternary
val primary = Primary
val background = Background
val surface = Surface
val success = Success
val warning = Warning
val error = Error
val borderLight = BorderLight
