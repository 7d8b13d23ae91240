package com.example.mydaba.ui.screens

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
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.Lambda

/**
 * Card content for the restore button. Unlike the backup button, it also takes isSyncingCloud and
 * uses it to disable itself.
 */
internal class RestoreCardRestoreButton(
    private val isBackingUp: MutableState<Boolean>,
    private val isRestoring: MutableState<Boolean>,
    private val isSyncingCloud: MutableState<Boolean>,
    private val showRestoreConfirmDialog: MutableState<Boolean>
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
                656407748,
                changed,
                -1,
                "com.example.mydaba.ui.screens.BackupScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (BackupScreen.kt:265)"
            )
        }
        val modifier: Modifier = PaddingKt.padding_3ABfNKs(
            SizeKt.`fillMaxWidth$default`(Modifier.Companion_2, 0.0f, 1, null),
            Dp.constructor_impl(16f)
        )
        // Disabled while a backup, restore or cloud merge is running
        val enabled = !isBackingUp.value && !isRestoring.value && !isSyncingCloud.value
        // Primary theme colour, which sets it apart from the backup button's secondary colour.
        // Content is white.
        val colors: ButtonColors = ButtonDefaults.INSTANCE.buttonColors_ro_MJ88(
            ColorKt.getPrimary(),
            Color.Companion.getWhite_0d7_KjU(), 0L, 0L, composer, ButtonDefaults.`$stable` shl 12 or 0x30, 12
        )
        val shape: RoundedCornerShape = RoundedCornerShapeKt.RoundedCornerShape_0680j_4(Dp.constructor_impl(12f))
        // The click handler is remembered across recompositions
        composer.startReplaceableGroup(-1491741690)
        var remembered = composer.rememberedValue()
        // The handler is built only when the slot is empty on first composition. Later runs reuse
        // that instance, bound to the showRestoreConfirmDialog passed then.
        if (remembered === Composer.Companion_2.getEmpty()) {
            remembered = RestoreCardShowConfirmDialog(showRestoreConfirmDialog)
            composer.updateRememberedValue(remembered)
        }
        @Suppress("UNCHECKED_CAST")
        val onClick = remembered as Function0<Unit>
        composer.endReplaceableGroup()
        // A click only opens the confirmation dialog. The label's key is the same value
        // RestoreCardRestoreButtonLabel passes to traceEventStart.
        ButtonKt.Button(
            onClick,
            modifier,
            enabled,
            shape,
            colors,
            null,
            null,
            null,
            null,
            ComposableLambdaKt.composableLambda(composer, -666921804, true, RestoreCardRestoreButtonLabel(isRestoring)),
            composer,
            805306422,
            480
        )
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }
}
