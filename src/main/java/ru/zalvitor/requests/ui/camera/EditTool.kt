package ru.zalvitor.requests.ui.camera

/** Which editor tool is active. */
internal enum class EditTool { None, Crop, Marker }
