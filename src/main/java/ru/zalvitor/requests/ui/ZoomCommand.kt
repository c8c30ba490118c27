/*
 * Names the three zoom actions: in, out and reset.
 */
package ru.zalvitor.requests.ui

enum class ZoomCommand { In, Out, Reset }
