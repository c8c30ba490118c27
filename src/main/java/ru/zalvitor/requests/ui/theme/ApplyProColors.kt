package ru.zalvitor.requests.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Palette for ApplyProTheme. Only some entries feed the Material color scheme, so the rest must be
 * referenced directly.
 */
object ApplyProColors {
    val Background = Color(0xFFF8FAFC)

    val Surface = Color(0xFFFFFFFF)

    val Primary = Color(0xFF0F172A)

    val OnPrimary = Color(0xFFFFFFFF)

    /**
     * Same value as Primary, so text matches primary-colored elements.
     */
    val TextPrimary = Color(0xFF0F172A)

    val TextSecondary = Color(0xFF475569)

    val TextMuted = Color(0xFF64748B)

    val Border = Color(0xFFE2E8F0)

    val BorderStrong = Color(0xFFCBD5E1)

    val Emerald = Color(0xFF047857)

    val EmeraldHover = Color(0xFF059669)

    val Error = Color(0xFFDC2626)

    /**
     * Status colors come in Bg/Fg pairs; change both together to keep the text readable on its
     * background.
     */
    val StatusInProgressBg = Color(0xFFFEF3C7)

    val StatusInProgressFg = Color(0xFF78350F)

    val StatusDoneBg = Color(0xFFD1FAE5)

    val StatusDoneFg = Color(0xFF065F46)

    val StatusRejectedBg = Color(0xFFF1F5F9)

    val StatusRejectedFg = Color(0xFF334155)

    val StatusPartialBg = Color(0xFFEDE9FE)

    val StatusPartialFg = Color(0xFF5B21B6)

    val StatusOnHoldBg = Color(0xFFFFFBEB)

    val StatusOnHoldFg = Color(0xFF92400E)
}
