/*
 * Lists the five CropHandle values: Move, TL, TR, BL and BR.
 */
package ru.zalvitor.requests.ui.camera

internal enum class CropHandle { Move, TL, TR, BL, BR }
