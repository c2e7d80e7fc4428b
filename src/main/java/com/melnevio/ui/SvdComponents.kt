/*
 * Shared themed building blocks: the `svd` palette accessor, a button whose look is chosen by
 * `BtnVariant`, and a modal dialog card. Every color comes from `svd`, which reads
 * `LocalSvdColors` from the current composition. The button and the modal therefore follow
 * whatever palette the enclosing theme provides. `SvdModal` places its caller's content and action
 * buttons between a title and the card's edges.
 */
package com.melnevio.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

/** The palette provided by [SVDTheme]. */
val svd: SvdColors
    /**
     * The getter only reads a composition local, so it is marked read-only composable and can be
     * used from any composable function.
     */
    @Composable
    @ReadOnlyComposable
    get() = LocalSvdColors.current

/** Button looks: the main action, a plain one, and one that destroys or quits. */
enum class BtnVariant { PRIMARY, SECONDARY, DANGER }

/** A themed button with a text label. */
@Composable
fun SvdBtn(
    text: String,
    onClick: () -> Unit,
    variant: BtnVariant = BtnVariant.PRIMARY,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // The palette is read once and reused for every color in both branches.
    val c = svd
    val shape = RoundedCornerShape(8.dp)
    // SECONDARY alone gets an outlined button with a 1dp `line` border. PRIMARY and DANGER share
    // the filled button and differ only in container color: DANGER uses `liveSolid` and PRIMARY
    // uses `accent`. When disabled, both filled kinds turn to `chip` with `text3`.
    when (variant) {
        BtnVariant.SECONDARY -> OutlinedButton(
            onClick = onClick,
            modifier = modifier,
            enabled = enabled,
            shape = shape,
            border = BorderStroke(1.dp, c.line),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = c.text, disabledContentColor = c.text3),
        ) { Text(text) }
        else -> Button(
            onClick = onClick,
            modifier = modifier,
            enabled = enabled,
            shape = shape,
            colors = ButtonDefaults.buttonColors(
                containerColor = if (variant == BtnVariant.DANGER) c.liveSolid else c.accent,
                contentColor = Color.White,
                disabledContainerColor = c.chip,
                disabledContentColor = c.text3,
            ),
        ) { Text(text) }
    }
}

/** A modal dialog card: a title, the [content], and a row of [actions] at the end. */
@Composable
fun SvdModal(
    title: String,
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
    actions: @Composable RowScope.() -> Unit,
) {
    // `onDismiss` fires when the dialog asks to close, such as on a click outside it. The dialog
    // stays on screen until the caller stops composing `SvdModal`.
    Dialog(onDismissRequest = onDismiss) {
        // The card's width is held between 320dp and 560dp, whatever the content asks for.
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = svd.popover,
            contentColor = svd.text,
            border = BorderStroke(1.dp, svd.line),
            modifier = Modifier.widthIn(min = 320.dp, max = 560.dp),
        ) {
            // 20dp inner padding, and 16dp gaps between the title, the content and the actions
            // row.
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Text(title, style = MaterialTheme.typography.titleMedium, color = svd.text)
                content()
                // Actions are packed to the right edge with 8dp between them. They are a
                // `RowScope` lambda, so callers may use row modifiers.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, androidx.compose.ui.Alignment.End),
                    content = actions,
                )
            }
        }
    }
}
