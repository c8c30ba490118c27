/*
 * Lists the only two screen choices, Login and Signup, for the guest flow.
 */
package ru.zalvitor.requests

enum class GuestScreen {
    Login,
    Signup,
}
