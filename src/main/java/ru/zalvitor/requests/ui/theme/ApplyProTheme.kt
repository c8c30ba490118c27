/*
 * Wraps Compose content in MaterialTheme with the app's light color scheme and rounded shape set,
 * both built once as file-level values from ApplyProColors and fixed corner radii.
 */
package ru.zalvitor.requests.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Roles not set here keep lightColorScheme defaults; onSurface and onBackground both use
 * textPrimary, which equals primary.
 */
private val ApplyProColorScheme: ColorScheme = lightColorScheme(
primary = ApplyProColors.primary,
onPrimary = ApplyProColors.onPrimary,
background = ApplyProColors.background,
surface = ApplyProColors.surface,
onSurface = ApplyProColors.textPrimary,
onBackground = ApplyProColors.textPrimary,
error = ApplyProColors.error,
onSurfaceVariant = ApplyProColors.textSecondary,
outline = ApplyProColors.border,
outlineVariant = ApplyProColors.border,
)

/**
 * large repeats medium's 12 dp radius, so both size classes render identically.
 */
private val ApplyProShapes = Shapes(
extraSmall = RoundedCornerShape(6.dp),
small = RoundedCornerShape(8.dp),
medium = RoundedCornerShape(12.dp),
large = RoundedCornerShape(12.dp),
extraLarge = RoundedCornerShape(16.dp),
)

@Composable
fun ApplyProTheme(
content: @Composable () -> Unit,
) {
MaterialTheme(
colorScheme = ApplyProColorScheme,
shapes = ApplyProShapes,
content = content,
)
}
