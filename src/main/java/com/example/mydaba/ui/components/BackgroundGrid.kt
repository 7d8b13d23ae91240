/*
 * Paints a decorative full-screen backdrop in three stacked layers. The bottom layer is the theme
 * background. Over it sits a faint primary-colour gradient that is transparent at the top and
 * bottom edges and strongest in the middle. On top is a grid of 20 horizontal and 20 vertical 1dp
 * lines, spaced 50dp apart.
 */
package com.example.mydaba.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.mydaba.ui.theme.background
import com.example.mydaba.ui.theme.primary

/**
 * Takes no parameters, and all its colours come from the theme values background and primary.
 */
@Composable
fun BackgroundGrid() {
    // Box draws its children in declaration order, so the gradient covers the base colour and the
    // lines cover the gradient. The line offsets run from 0 to 950dp (19 × 50), so the grid stops
    // near 950dp in each direction. Offset only moves where a line draws, without changing its
    // layout size.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(background)
    ) {
        // 渐变背景效果
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color.Transparent,
                            primary.copy(alpha = 0.05f),
                            Color.Transparent
                        )
                    )
                )
        )
        // 水平线
        repeat(20) { index ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .offset(y = (index * 50).dp)
                    .background(primary.copy(alpha = 0.1f))
            )
        }
        // 垂直线
        repeat(20) { index ->
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(1.dp)
                    .offset(x = (index * 50).dp)
                    .background(primary.copy(alpha = 0.1f))
            )
        }
    }
}
