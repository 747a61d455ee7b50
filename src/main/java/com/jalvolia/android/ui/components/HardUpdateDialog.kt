package com.jalvolia.android.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.window.DialogProperties

/**
 * Blocks the app until it is updated: there is no cancel button, and back presses and taps outside
 * are ignored, so "Update" is the only way out.
 */
@Composable
fun HardUpdateDialog(
    message: String,
    onUpdate: () -> Unit
) {
    AlertDialog(
        onDismissRequest = {
            // Deliberately empty: a required update cannot be dismissed.
        },
        title = { Text("Update Required") },
        text = { Text(message) },
        confirmButton = {
            TextButton(onClick = onUpdate) {
                Text("Update")
            }
        },
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false
        )
    )
}
