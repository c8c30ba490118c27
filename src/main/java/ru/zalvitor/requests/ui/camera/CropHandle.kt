package ru.zalvitor.requests.ui.camera

/**
 * What a drag on the crop frame acts on; Move shifts the whole frame.
 */
private enum class CropHandle { Move, TL, TR, BL, BR }
