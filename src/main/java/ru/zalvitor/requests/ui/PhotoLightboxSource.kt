package ru.zalvitor.requests.ui

import android.net.Uri

/**
 * Источник фото для просмотра в полноэкранном лайтбоксе.
 *
 * Поддерживает оба сценария:
 * - уже загруженное фото по сети: задать [remoteUrl] (+ [bearerToken] для приватных вложений).
 * - ещё локальное фото перед загрузкой на сервер: задать [localUri].
 */
data class PhotoLightboxSource(
    val remoteUrl: String? = null,
    val localUri: Uri? = null,
    val bearerToken: String? = null,
    /** Идентификатор для удаления (id вложения/фото). */
    val id: String? = null,
    /** Показывать ли кнопку удаления в лайтбоксе. */
    val canDelete: Boolean = false,
)
