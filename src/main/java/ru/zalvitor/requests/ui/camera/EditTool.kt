package ru.zalvitor.requests.ui.camera

/** Which editor tool is active. */
private enum class EditTool { None, Crop, Marker }
