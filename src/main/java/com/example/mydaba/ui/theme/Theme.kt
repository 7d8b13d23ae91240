/*
 * Builds the app's Material 3 theme by choosing one color scheme and passing it, with Typography,
 * to MaterialTheme. Two fixed schemes are built once from the palette colors. The composable picks
 * either a wallpaper-based dynamic scheme or one of the fixed schemes, depending on the dark flag,
 * the dynamic flag and the Android version.
 */
package com.example.mydaba.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Maps the blue, green and orange palette colors to primary, secondary and tertiary, with pale
 * profit and income tints as containers.
 */
private val LightColorScheme = lightColorScheme(
    // 主色调
    primary = Primary,
    onPrimary = Color.White,
    primaryContainer = ProfitLight,
    
    // 次要色调
    secondary = Secondary,
    onSecondary = Color.White,
    secondaryContainer = IncomeLight,
    
    // 第三色调（强调色）
    tertiary = Accent,
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFFFF3E0), // 使用accent的浅色版本
    
    // 背景色
    background = Background,
    onBackground = TextPrimary,
    surface = Surface,
    onSurface = TextPrimary,
    surfaceVariant = SurfaceVariant,
    onSurfaceVariant = TextSecondary,
    surfaceTint = Primary,
    
    // 轮廓色
    outline = Border,
    outlineVariant = BorderLight,
)

/**
 * Keeps the same main colors but uses their darker shades as containers over near-black surfaces.
 */
private val DarkColorScheme = darkColorScheme(
    // 主色调（深色模式）
    primary = Primary,
    onPrimary = Color.White,
    primaryContainer = PrimaryDark,
    
    // 次要色调（深色模式）
    secondary = Secondary,
    onSecondary = Color.White,
    secondaryContainer = SecondaryDark,
    
    // 第三色调（深色模式强调色）
    tertiary = Accent,
    onTertiary = Color.White,
    tertiaryContainer = AccentDark,
    
    // 背景色（深色模式）
    background = Color(0xFF000000),
    onBackground = Color.White,
    surface = Color(0xFF1C1C1E),
    onSurface = Color.White,
    surfaceVariant = Color(0xFF2C2C2E),
    onSurfaceVariant = Color(0xFF8E8E93),
    surfaceTint = Primary,
    
    // 轮廓色（深色模式）
    outline = Color(0xFF3A3A3C),
    outlineVariant = Color(0xFF2C2C2E),
)

@Composable
fun MyDabaTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // Dynamic colors need Android 12 (VERSION_CODES.S); on older devices this branch is
        // skipped even when dynamicColor is true.
        dynamicColor && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }

        // Reached when dynamic color is off or unavailable, so darkTheme alone picks the fixed
        // dark or light scheme.
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
