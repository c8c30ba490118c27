package ru.zalvitor.requests.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextDecoration
import ru.zalvitor.requests.ui.theme.ApplyProColors
import ru.zalvitor.requests.util.dialPhone

// Shows the phone number as an underlined link; tapping it opens the dialer.
@Composable
internal fun PhoneField(phone: String) {
    // Blank or whitespace-only numbers render nothing, not even the label, so there is never an
    // empty link to tap.
    if (phone.isBlank()) return
    // Read during composition because the click lambda runs outside it, where LocalContext is
    // unavailable.
    val ctx = LocalContext.current
    Column {
        Text("Телефон", color = ApplyProColors.textMuted, style = MaterialTheme.typography.labelMedium)
        Text(
            phone,
            color = ApplyProColors.primary,
            style = MaterialTheme.typography.bodyMedium,
            textDecoration = TextDecoration.Underline,
            modifier = Modifier.clickable { dialPhone(ctx, phone) },
        )
    }
}
