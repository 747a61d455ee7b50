package com.jalvolia.android.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Footer and navigation bar blue, the same as R.color.app_primary. */
val FooterTabBarBlue = Color(0xFF190659)

/**
 * The app's colours: a deep saffron primary that keeps white text readable on the top bars.
 */
val templeAppColorScheme = lightColorScheme(
    primary = Color(0xFFD84315),
    onPrimary = Color.White,
    secondary = FooterTabBarBlue,
    onSecondary = Color.White,
    background = Color.White,
    surface = Color.White
)

@Composable
fun DGSAASAppTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = templeAppColorScheme, content = content)
}
