/*
 * Holds the app's primary button: a Material3 Button 48dp high with 8dp rounded corners and white
 * bold text on the theme's primary colour. When disabled it switches to grey colours.
 */
package com.jalvolia.android.ui.composables

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvolia.android.ui.theme.templeAppColorScheme

/**
 * The app's main action button; a disabled one is greyed so the two states are told apart.
 */
@Composable
fun AppPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // height is added after the caller's modifier, so callers choose width and placement, and the
    // height stays 48dp unless the caller's modifier already fixes one.
    Button(
        onClick = onClick,
        modifier = modifier.height(48.dp),
        enabled = enabled,
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = templeAppColorScheme.primary,
            contentColor = Color.White,
            disabledContainerColor = Color(0xFFBDBDBD),
            disabledContentColor = Color(0xFF424242)
        )
    ) {
        // The text colour comes from contentColor above.
        Text(text = text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}
