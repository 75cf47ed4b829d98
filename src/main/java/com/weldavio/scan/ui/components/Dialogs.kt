/*
 * Material AlertDialog wrappers that never hide themselves: a caller composes one while a flag is
 * set and clears that flag in the callbacks it passes in. Only TextInputDialog holds state, the
 * text being edited.
 */
package com.weldavio.scan.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.weldavio.scan.R

/** Shown while a scan is analysed; back and outside taps do not close it. */
@Composable
fun ProcessingDialog() {
    // The dismiss request is empty and the confirm slot is empty, so nothing in the dialog can
    // close it. It goes away only when the caller stops composing it.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {},
        title = { Text(stringResource(R.string.analyzing)) },
        text = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Indeterminate spinner; no progress value is shown.
                CircularProgressIndicator()
                Spacer(Modifier.width(16.dp))
                Text(stringResource(R.string.analyzing_body))
            }
        },
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
    )
}

/** Asks before a destructive action. */
@Composable
fun ConfirmDialog(
    title: String,
    body: String,
    confirm: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Both a dismiss request, which includes a tap outside, and the Cancel button call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(body) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirm) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

/** Asks for a name, starting from [initial]; [confirm] stays disabled while the field is blank. */
@Composable
fun TextInputDialog(
    title: String,
    label: String,
    initial: String,
    confirm: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Remembered without a key, so initial is read only when the dialog first enters composition;
    // a later change to initial does not reset the field.
    var text by remember { mutableStateOf(initial) }
    // onConfirm gets the text exactly as typed, surrounding spaces included. Only the enabled
    // check treats input made of nothing but whitespace as empty.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                label = { Text(label) },
                singleLine = true,
            )
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(text) }, enabled = text.isNotBlank()) { Text(confirm) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}
