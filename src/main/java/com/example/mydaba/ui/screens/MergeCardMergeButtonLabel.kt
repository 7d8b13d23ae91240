package com.example.mydaba.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudSyncKt
import androidx.compose.material3.IconKt
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProgressIndicatorKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.Lambda

/**
 * Content of the merge button. It reads isSyncingCloud on every run, so any change to that state
 * recomposes this label.
 */
internal class MergeCardMergeButtonLabel(
    private val isSyncingCloud: MutableState<Boolean>
) : Lambda<Unit>(3), Function3<RowScope, Composer, Int, Unit> {
    override operator fun invoke(`$this$Button`: RowScope, composer: Composer, changed: Int) {
        // The body is skipped only when the masked change flags equal 16 and the composer allows
        // skipping. skipToGroupEnd keeps the group structure in step.
        if (changed and 0x51 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                -990930187,
                changed,
                -1,
                "com.example.mydaba.ui.screens.BackupScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (BackupScreen.kt:327)"
            )
        }
        // Spinner while a cloud merge runs, cloud icon otherwise
        if (isSyncingCloud.value) {
            // Each branch has its own group key, so the spinner and the icon are tracked as
            // separate groups. Every start needs its matching end.
            composer.startReplaceableGroup(1558309203)
            ProgressIndicatorKt.CircularProgressIndicator_LxG7B9w(
                SizeKt.size_3ABfNKs(Modifier.Companion_2, Dp.constructor_impl(24f)),
                Color.Companion.getWhite_0d7_KjU(), 0.0f, 0L, 0, composer, 54, 28
            )
            composer.endReplaceableGroup()
        } else {
            composer.startReplaceableGroup(1558309458)
            IconKt.Icon_ww6aTOc(
                CloudSyncKt.getCloudSync(Icons.INSTANCE.getDefault()), null,
                SizeKt.size_3ABfNKs(Modifier.Companion_2, Dp.constructor_impl(24f)), 0L, composer, 432, 8
            )
            composer.endReplaceableGroup()
        }
        // Spinner and icon are both 24dp, so swapping them never moves the text. It always starts
        // 24 + 8 = 32dp in.
        SpacerKt.Spacer(SizeKt.width_3ABfNKs(Modifier.Companion_2, Dp.constructor_impl(8f)), composer, 6)
        // This reads the same state as the branch above, so icon and text always agree within one
        // run.
        val text = if (isSyncingCloud.value) "\u5408\u5e76\u4e2d..." else "\u4ece\u4e91\u7aef\u5408\u5e76\u6570\u636e"
        val titleMedium: TextStyle = MaterialTheme.INSTANCE.getTypography(composer, MaterialTheme.`$stable`)
            .getTitleMedium()
        TextKt.Text__4IGK_g(
            text, null, 0L, 0L, null, FontWeight.Companion.getSemiBold(), null, 0L, null, null, 0L, 0,
            false, 0, 0, null, titleMedium, composer, 196608, 0, 65502
        )
        // Checked again so the end call pairs with the start call above.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }
}
