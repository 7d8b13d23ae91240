/*
 * Defines the Typography value that a Material 3 theme passes to MaterialTheme, so text roles
 * across the app draw from one sans-serif scale instead of per-screen styles. All fifteen roles
 * (display, headline, title, body and label, each in Large, Medium and Small) are set explicitly.
 * Each role fixes size, line height, tracking, weight and a colour taken from textPrimary,
 * textSecondary, textTertiary or primary in this package.
 */
package com.example.mydaba.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Weight drops by group from Bold to SemiBold to Medium to Normal, then returns to Medium for
 * labels. Sizes shrink within each group, but bodyLarge at 17sp is larger than titleMedium at
 * 16sp. Only display styles use negative letter spacing, such as -0.5sp at 36sp. Body line heights
 * are about one and a half times the size, for example 24sp for 16sp. Because each style carries a
 * colour, Material 3 Text uses that colour ahead of LocalContentColor, so text inside buttons or
 * surfaces keeps these colours unless a color argument is passed.
 */
val Typography = Typography(
    displayLarge = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 36.sp, lineHeight = 44.sp, letterSpacing = (-0.5).sp, fontWeight = FontWeight.Bold, color = textPrimary),
    displayMedium = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 30.sp, lineHeight = 38.sp, letterSpacing = (-0.3).sp, fontWeight = FontWeight.Bold, color = textPrimary),
    displaySmall = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 26.sp, lineHeight = 32.sp, letterSpacing = (-0.2).sp, fontWeight = FontWeight.Bold, color = textPrimary),

    headlineLarge = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 24.sp, lineHeight = 30.sp, letterSpacing = 0.sp, fontWeight = FontWeight.SemiBold, color = textPrimary),
    headlineMedium = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 22.sp, lineHeight = 28.sp, letterSpacing = 0.sp, fontWeight = FontWeight.SemiBold, color = textPrimary),
    headlineSmall = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 20.sp, lineHeight = 26.sp, letterSpacing = 0.sp, fontWeight = FontWeight.SemiBold, color = textPrimary),

    titleLarge = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 18.sp, lineHeight = 24.sp, letterSpacing = 0.1.sp, fontWeight = FontWeight.Medium, color = textPrimary),
    titleMedium = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 16.sp, lineHeight = 22.sp, letterSpacing = 0.1.sp, fontWeight = FontWeight.Medium, color = textPrimary),
    titleSmall = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 15.sp, lineHeight = 20.sp, letterSpacing = 0.1.sp, fontWeight = FontWeight.Medium, color = textPrimary),

    bodyLarge = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 17.sp, lineHeight = 26.sp, letterSpacing = 0.2.sp, fontWeight = FontWeight.Normal, color = textPrimary),
    bodyMedium = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 16.sp, lineHeight = 24.sp, letterSpacing = 0.2.sp, fontWeight = FontWeight.Normal, color = textPrimary),
    bodySmall = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 14.sp, lineHeight = 20.sp, letterSpacing = 0.2.sp, fontWeight = FontWeight.Normal, color = textSecondary),

    labelLarge = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 16.sp, lineHeight = 22.sp, letterSpacing = 0.3.sp, fontWeight = FontWeight.Medium, color = primary),
    labelMedium = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 14.sp, lineHeight = 18.sp, letterSpacing = 0.3.sp, fontWeight = FontWeight.Medium, color = textSecondary),
    labelSmall = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 12.sp, lineHeight = 16.sp, letterSpacing = 0.3.sp, fontWeight = FontWeight.Medium, color = textTertiary),
)
