/*
 * Two app-styled, full-width buttons, one filled and one outlined. Both share one private content
 * composable that draws an optional spinner or icon before the label. Each disables itself while
 * loading, so a running action can't be started again by a second tap. The colours the button
 * supplies reach the content through LocalContentColor.
 */
package com.example.mydaba.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.example.mydaba.ui.theme.primary

/**
 * 应用主按钮：加载中时显示进度圈并不可点击
 */
@Composable
fun DabaButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isLoading: Boolean = false,
    icon: ImageVector? = null
) {
    // Fills the width at 50 dp tall. While isLoading is true the button stays disabled, whatever
    // enabled the caller passes.
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(50.dp),
        enabled = enabled && !isLoading,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = primary, contentColor = Color.White)
    ) {
        // The content runs inside the button's row, so the spinner or icon, the spacer and the
        // label sit side by side.
        DabaButtonContent(text, isLoading, icon)
    }
}

/**
 * 应用描边按钮：与 DabaButton 相同的内容，透明底色
 */
@Composable
fun DabaOutlinedButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    leadingIcon: ImageVector? = null
) {
    // Same size, shape and loading rule as DabaButton, with a 1 dp primary border and no fill;
    // here the parameters are named loading and leadingIcon.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(50.dp),
        enabled = enabled && !loading,
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(1.dp, primary),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = primary)
    ) {
        DabaButtonContent(text, loading, leadingIcon)
    }
}

@Composable
private fun DabaButtonContent(text: String, loading: Boolean, icon: ImageVector?) {
    // The button provides its (enabled or disabled) content colour.
    val color = LocalContentColor.current
    // The spinner takes the icon's place, so the label stays readable while loading.
    if (loading) {
        // 18 dp matches the icon size and the spacer is the same 8 dp, so the label keeps its
        // place when loading starts or ends.
        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = color, strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
    } else if (icon != null) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
    }
    // The label colour is given here because the theme's labelLarge style carries its own colour.
    Text(text, color = color)
}
