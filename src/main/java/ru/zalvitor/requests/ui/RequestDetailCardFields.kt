/*
 * Renders the request's descriptive fields inside a card in a fixed order: object, place, message,
 * phone, customer. The object and customer lines appear only when their values are non-null, while
 * place, message and phone are always shown.
 */
package ru.zalvitor.requests.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import ru.zalvitor.requests.data.RequestDetail

internal class RequestDetailCardFields(
    private val objectLabel: String?,
    private val request: RequestDetail,
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        val label = objectLabel
        if (label != null) {
            ApplyProField("Объект", label)
        }
        ApplyProField("Кабинет / место", request.addressText)
        ApplyProField("Сообщение", request.message)
        PhoneField(request.contactPhone)
        val customerName = request.customerName
        if (customerName != null) {
            ApplyProField("Заказчик", customerName)
        }
    }
}
