package com.jalvolia.android.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Offers an optional update. Tapping outside or pressing back counts as "Cancel", so the caller's
 * cooldown is recorded the same way either way.
 */
@Composable
fun SoftUpdateDialog(
    message: String,
    onUpdate: () -> Unit,
    onCancel: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text("Update Available") },
        text = { Text(message) },
        confirmButton = {
            TextButton(onClick = onUpdate) {
                Text("Update")
            }
        },
        dismissButton = {
            TextButton(onClick = onCancel) {
                Text("Cancel")
            }
        }
    )
}
