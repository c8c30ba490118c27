package ru.zalvitor.requests.util

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * A Russian number as +7XXXXXXXXXX: 10 digits, or 11 starting with 7 or 8; other characters
 * (spaces, brackets, dashes, a leading +) are ignored. Null when it is not such a number.
 */
fun normalizeRuPhone(raw: String): String? {
    val digits = raw.filter { it.isDigit() }
    val national = when {
        digits.length == 10 -> digits
        digits.length == 11 && (digits[0] == '7' || digits[0] == '8') -> digits.substring(1)
        else -> return null
    }
    return "+7$national"
}

fun ruPhoneValidationMessage(): String = "Введите номер телефона в формате +7XXXXXXXXXX"

/** Opens the dialer with the number filled in; nothing is called without the user. */
fun dialPhone(context: Context, phone: String) {
    context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
