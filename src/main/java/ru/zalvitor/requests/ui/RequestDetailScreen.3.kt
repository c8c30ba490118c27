package ru.zalvitor.requests.ui

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import ru.zalvitor.requests.data.Api
import ru.zalvitor.requests.data.RequestDetail
import ru.zalvitor.requests.util.uploadPhotosForRequest

@Composable
fun RequestDetailScreen(
    authToken: String,
    email: String,
    requestId: String,
    api: Api,
    onBack: () -> Unit,
    onUpdated: () -> Unit
) {
    val scope = rememberCoroutineScope()
    var detail by remember { mutableStateOf<RequestDetail?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var acting by remember { mutableStateOf(false) }
    var repeatDepartmentId by remember { mutableStateOf<String?>(null) }
    var repeatComment by remember { mutableStateOf("") }
    val context = androidx.compose.ui.platform.LocalContext.current

    fun advance(departmentId: String, next: String, undoDone: Boolean = false, comment: String? = null) {
        acting = true
        error = null
        scope.launch {
            try {
                val updated = api.updateDepartmentStatus(requestId, departmentId, next, undoDone, comment)
                detail = updated
                // Cleared only on success, so a failed update keeps the typed repeat comment for
                // another try.
                repeatDepartmentId = null
                repeatComment = ""
                onUpdated()
            } catch (e: Exception) {
                // A failed call leaves detail at its previous value; the message may be null.
                error = e.message
            } finally {
                // Runs on success and failure alike, so acting never stays stuck at true.
                acting = false
            }
        }
    }

    // Uploads the picked photos, then reloads the request to show them.
    fun uploadPhotos(uris: List<Uri>) {
        // Nothing happens until the request has loaded; the upload uses the loaded id, while the
        // reload uses requestId.
        val d = detail ?: return
        if (uris.isEmpty()) return
        acting = true
        error = null
        scope.launch {
            try {
                uploadPhotosForRequest(api, context, d.id, uris)
                val refreshed = api.getRequest(requestId)
                detail = refreshed
                onUpdated()
            } catch (e: Exception) {
                error = e.message
            } finally {
                acting = false
            }
        }
    }
}
