package com.example.mydaba.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ButtonKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.example.mydaba.ui.theme.ColorKt
import com.example.mydaba.utils.BackupInfo
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.CoroutineScope

/**
 * Card content holding the full-width backup button. The click handler and the label share the
 * same state holders passed in here.
 */
internal class BackupCardBackupButton(
    private val isBackingUp: MutableState<Boolean>,
    private val isRestoring: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val backupInfo: MutableState<BackupInfo?>,
    private val overwriteMode: MutableState<Boolean>
) : Lambda<Unit>(3), Function3<ColumnScope, Composer, Int, Unit> {
    override operator fun invoke(`$this$Card`: ColumnScope, composer: Composer, changed: Int) {
        // Same skip rule as the labels: the masked change flags must equal 16 and the composer
        // must allow skipping.
        if (changed and 0x51 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                980416131,
                changed,
                -1,
                "com.example.mydaba.ui.screens.BackupScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (BackupScreen.kt:205)"
            )
        }
        val modifier: Modifier = PaddingKt.padding_3ABfNKs(
            SizeKt.`fillMaxWidth$default`(Modifier.Companion_2, 0.0f, 1, null),
            Dp.constructor_impl(16f)
        )
        // Disabled while a backup or restore is running
        val enabled = !isBackingUp.value && !isRestoring.value
        // White content on the secondary theme colour, which matches the white spinner drawn in
        // the label.
        val colors: ButtonColors = ButtonDefaults.INSTANCE.buttonColors_ro_MJ88(
            ColorKt.getSecondary(),
            Color.Companion.getWhite_0d7_KjU(), 0L, 0L, composer, ButtonDefaults.`$stable` shl 12 or 0x30, 12
        )
        val shape: RoundedCornerShape = RoundedCornerShapeKt.RoundedCornerShape_0680j_4(Dp.constructor_impl(12f))
        // A new BackupCardBackupClick is built on every run here, capturing the current holders
        // including overwriteMode. The restore button instead remembers its handler.
        ButtonKt.Button(
            BackupCardBackupClick(scope, context, backupInfo, isBackingUp, overwriteMode),
            modifier,
            enabled,
            shape,
            colors,
            null,
            null,
            null,
            null,
            ComposableLambdaKt.composableLambda(composer, -342913421, true, BackupCardBackupButtonLabel(isBackingUp)),
            composer,
            805306416,
            480
        )
        // Closes the trace only under the same check that opened it.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }
}
