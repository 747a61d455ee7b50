/*
 * Holds the app's text field: a thin wrapper over Material3 OutlinedTextField that forces a single
 * line and uses the primary colour on focus. It passes the value, change callback, error flag,
 * keyboard options and visual transformation straight through.
 */
package com.jalvolia.android.ui.composables

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.VisualTransformation
import com.jalvolia.android.ui.theme.templeAppColorScheme

/**
 * A single-line outlined field with the app's colours; isError outlines it in the error colour.
 */
@Composable
fun AppTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    isError: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None
) {
    // The field keeps no text of its own: it shows value and reports edits through onValueChange,
    // so the caller must store the new text for typing to appear.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        modifier = modifier,
        isError = isError,
        singleLine = true,
        keyboardOptions = keyboardOptions,
        visualTransformation = visualTransformation,
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = templeAppColorScheme.primary,
            focusedLabelColor = templeAppColorScheme.primary
        )
    )
}
