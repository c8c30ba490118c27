package ru.zalvitor.requests.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import ru.zalvitor.requests.data.RequestDetail

internal class RequestDetailRepeatNote(private val request: RequestDetail) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        // The request keeps its number after a repeat. The colour is hard-coded rather than taken
        // from ApplyProColors.
        Text(
            "Та же заявка №" + request.number + " снова в работе после ПОВТОРНО (новый номер не создаётся).",
            color = Color(0xFF5B21B6),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
