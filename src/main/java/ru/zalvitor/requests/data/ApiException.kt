/*
 * Exception carrying a readable error message from a failed API call.
 */
package ru.zalvitor.requests.data

class ApiException(message: String) : Exception(message)
