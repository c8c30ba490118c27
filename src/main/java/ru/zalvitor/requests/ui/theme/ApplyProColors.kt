/*
 * Fixed color palette as opaque ARGB constants; ApplyProTheme maps some of them into its Material
 * light color scheme.
 */
package ru.zalvitor.requests.ui.theme

import androidx.compose.ui.graphics.Color

object ApplyProColors {
    val background = Color(0xFFF8FAFC)

    val surface = Color(0xFFFFFFFF)

    val primary = Color(0xFF0F172A)

    val onPrimary = Color(0xFFFFFFFF)

    /**
     * Same value as primary, so text matches primary-colored elements.
     */
    val textPrimary = Color(0xFF0F172A)

    val textSecondary = Color(0xFF475569)

    val textMuted = Color(0xFF64748B)

    /**
     * border fills both outline and outlineVariant in the theme, so changing it restyles both
     * roles.
     */
    val border = Color(0xFFE2E8F0)

    val borderStrong = Color(0xFFCBD5E1)

    val emerald = Color(0xFF047857)

    val emeraldHover = Color(0xFF059669)

    val error = Color(0xFFDC2626)

    /**
     * Status colors come in Bg and Fg pairs named after the same status, five pairs in all.
     */
    val statusInProgressBg = Color(0xFFFEF3C7)

    val statusInProgressFg = Color(0xFF78350F)

    val statusDoneBg = Color(0xFFD1FAE5)

    val statusDoneFg = Color(0xFF065F46)

    val statusRejectedBg = Color(0xFFF1F5F9)

    val statusRejectedFg = Color(0xFF334155)

    val statusPartialBg = Color(0xFFEDE9FE)

    val statusPartialFg = Color(0xFF5B21B6)

    val statusOnHoldBg = Color(0xFFFFFBEB)

    val statusOnHoldFg = Color(0xFF92400E)
}
