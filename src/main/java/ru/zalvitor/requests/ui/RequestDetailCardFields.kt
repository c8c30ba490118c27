package ru.zalvitor.requests.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import ru.zalvitor.requests.data.RequestDetail

internal class RequestDetailCardFields(
    private val objectLabel: String?,
    private val d: RequestDetail,
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        // Optional rows are skipped when null. Address, message and phone always render, in this
        // fixed order.
        val o = objectLabel
        if (o != null) {
            ApplyProField("Объект", o)
        }
        ApplyProField("Кабинет / место", d.addressText)
        ApplyProField("Сообщение", d.message)
        PhoneField(d.contactPhone)
        // The customer row appears only when a name is present.
        val cn = d.customerName
        if (cn != null) {
            ApplyProField("Заказчик", cn)
        }
    }
}
