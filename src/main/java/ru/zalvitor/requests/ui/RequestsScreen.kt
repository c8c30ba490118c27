package ru.zalvitor.requests.ui

import androidx.compose.runtime.Composable
import ru.zalvitor.requests.data.Api

/** The company's requests: filters, sort and paging over Api.listRequests. */
@Composable
fun RequestsScreen(api: Api, onOpenRequest: (String) -> Unit, onCreate: () -> Unit) {
    ApplyProSubScreen(title = "Заявки", onBack = {}, showBack = false) { }
}
