/*
 * Builds the Compose screen for creating a new request: it loads the user context, departments,
 * objects and the photo flag once, then shows a form and submits it. The one-time effect fills
 * shared state. The `when` block then picks a loading view, a full-screen error or the form. The
 * form's child sections get values plus change callbacks, or the mutable holders themselves. On
 * press, the submit lambda checks the fields, creates the request through `api`, uploads any
 * pending photos when the subscription allows them, and hands the new id to `onCreated`.
 */
package ru.zalvitor.requests.ui

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.zalvitor.requests.data.Api
import ru.zalvitor.requests.data.CompanyObjectRef
import ru.zalvitor.requests.data.DepartmentRef
import ru.zalvitor.requests.data.MeContext
import ru.zalvitor.requests.util.uploadPhotosForRequest

@Composable
fun CreateRequestScreen(api: Api, onBack: () -> Unit, onCreated: (String) -> Unit) {
    // Starts as true, so the first frame shows the loading view before the effect has run.
    var loading by remember { mutableStateOf(true) }
    var submitting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var me by remember { mutableStateOf<MeContext?>(null) }
    var departments by remember { mutableStateOf<List<DepartmentRef>>(emptyList()) }
    var objects by remember { mutableStateOf<List<CompanyObjectRef>>(emptyList()) }
    var allowPhotos by remember { mutableStateOf(false) }
    var selectedObjectId by remember { mutableStateOf<String?>(null) }
    // The state holder itself is passed to the form content rather than a value plus a callback.
    // Submit reads it through `.value`.
    val pendingPhotoUris = remember { mutableStateOf<List<Uri>>(emptyList()) }
    var placeText by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var urgent by remember { mutableStateOf(false) }
    // Maps each department id to whether it is checked. The map is filled with false for every
    // loaded department and passed as is to `DepartmentsSection`.
    val selectedDepts = remember { mutableStateMapOf<String, Boolean>() }
    // Set once the request exists, so a press after a failed photo upload does not create it again.
    var createdId by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Keyed on Unit, so it runs once when the screen enters composition. The calls run one after
    // another, with `getMe` first because every later call needs its `companyId`. An exception
    // stops the rest. For example, if `listObjects` throws, `me` and `departments` are already
    // set, but `allowPhotos` stays false and the department map stays empty.
    LaunchedEffect(Unit) {
        loading = true
        error = null
        try {
            val ctx = api.getMe()
            me = ctx
            departments = api.listDepartments(ctx.companyId)
            objects = api.listObjects(ctx.companyId)
            // A head limited to their own object gets the first listed object preselected.
            if (ctx.headOnlyOwnObject && objects.isNotEmpty()) {
                selectedObjectId = objects.first().id
            }
            allowPhotos = api.getSubscription(ctx.companyId).allowRequestPhotos
            for (d in departments) {
                selectedDepts[d.id] = false
            }
        } catch (e: Exception) {
            error = e.message
        } finally {
            loading = false
        }
    }

    ApplyProSubScreen(
        title = "Новая заявка",
        onBack = onBack,
        backEnabled = !submitting,
    ) { innerPadding ->
        when {
            loading -> ApplyProScreenLoading(Modifier.padding(innerPadding))
            // Shown only when `getMe` itself failed. If a later load call fails, `me` is set and
            // the message appears inline above the submit button instead.
            error != null && me == null -> ApplyProScreenError(error!!, modifier = Modifier.padding(innerPadding))
            me != null -> {
                val ctx = me!!
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding)
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The moderation notice appears only when the role string is exactly "head"
                    // and `headRequestNeedsModeration()` returns true.
                    if (ctx.role == "head" && ctx.headRequestNeedsModeration()) {
                        ApplyProMutedText(
                            "После отправки заявка попадёт на проверку администратору, затем — в работу.",
                        )
                    }
                    ApplyProCard {
                        CreateRequestColumnContent(
                            meCtx = ctx,
                            objects = objects,
                            selectedObjectId = selectedObjectId,
                            onSelectedObjectIdChange = { selectedObjectId = it },
                            submitting = submitting,
                            placeText = placeText,
                            onPlaceTextChange = { placeText = it },
                            message = message,
                            onMessageChange = { message = it },
                            allowPhotos = allowPhotos,
                            pendingPhotoUris = pendingPhotoUris,
                            urgent = urgent,
                            onUrgentChange = { urgent = it },
                        )
                    }
                    ApplyProCard {
                        DepartmentsSection(
                            departments = departments,
                            meCtx = ctx,
                            selectedDepts = selectedDepts,
                            submitting = submitting,
                        )
                    }
                    error?.let { msg -> Text(msg, color = MaterialTheme.colorScheme.error) }
                    val submitLabel = if (submitting) "Создание…" else "Создать заявку"
                    // The lambda is rebuilt only when one of these four keys changes. Form values
                    // stay current anyway, because the delegated state variables are read at call
                    // time.
                    val onSubmit: () -> Unit = remember(
                        scope,
                        api,
                        context,
                        onCreated,
                    ) {
                        submit@{
                            // Current values are read at click time, the user context included.
                            val ctx = me ?: return@submit
                            val place = placeText.trim()
                            val msg = message.trim()
                            when {
                                // Checks run in order and only the first failure is reported. For
                                // example, a place of "ab" (2 characters after trimming) yields
                                // the place error even when the message is also empty.
                                ctx.headOnlyOwnObject && objects.isEmpty() ->
                                    error = "Нет объекта, где вы указаны заведующим. Обратитесь к администратору."
                                place.length < 3 ->
                                    error = "Укажите кабинет / место (минимум 3 символа)"
                                msg.isEmpty() ->
                                    error = "Укажите сообщение"
                                else -> {
                                    // Keeps only the ids whose checkbox value is true.
                                    val depIds = selectedDepts.filterValues { it }.keys.toList()
                                    when {
                                        depIds.isEmpty() ->
                                            error = "Выберите хотя бы одно подразделение"
                                        // The upper limit applies only when
                                        // `singleDepartmentInRequest` is false. With
                                        // `maxDepartmentsPerRequest` = 3 and 4 departments
                                        // checked, the error reads "Не более 3 подразделений".
                                        !ctx.singleDepartmentInRequest &&
                                            depIds.size > ctx.maxDepartmentsPerRequest -> {
                                            error =
                                                "Не более ${ctx.maxDepartmentsPerRequest} подразделений"
                                        }
                                        else -> {
                                            // Setting this flag disables both the submit button
                                            // and back navigation until the `finally` block below
                                            // clears it.
                                            submitting = true
                                            error = null
                                            scope.launch {
                                                try {
                                                    // When `createdId` is already set, `createRequest`
                                                    // is skipped, and edits made to the fields since
                                                    // then are not sent. So if the photo upload throws,
                                                    // the next press retries only the upload for the
                                                    // same request.
                                                    val reqId = createdId ?: api.createRequest(
                                                        placeText = place,
                                                        message = msg,
                                                        urgency = if (urgent) "urgent" else "standard",
                                                        departmentIds = depIds,
                                                        objectId = selectedObjectId,
                                                        customerMemberId = ctx.memberId,
                                                        contactPhone = ctx.phone,
                                                    ).id.also { createdId = it }
                                                    // Photos are uploaded only when some are pending and
                                                    // the subscription flag loaded at start is true.
                                                    // Otherwise any chosen photos are dropped without a
                                                    // message.
                                                    if (pendingPhotoUris.value.isNotEmpty() && allowPhotos) {
                                                        uploadPhotosForRequest(
                                                            api,
                                                            context,
                                                            reqId,
                                                            pendingPhotoUris.value,
                                                        )
                                                    }
                                                    // Called only after the upload has finished, so a
                                                    // failed upload keeps the user on this screen with
                                                    // the error shown.
                                                    onCreated(reqId)
                                                } catch (e: Exception) {
                                                    error = e.message
                                                } finally {
                                                    // Runs on success as well as on failure, so the
                                                    // button is enabled again even after `onCreated` has
                                                    // been called.
                                                    submitting = false
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The enabled rule mirrors the first submit check: a head limited to their own
                    // object, with no objects listed, cannot press the button at all.
                    ApplyProEmeraldButton(
                        text = submitLabel,
                        enabled = !submitting && (
                            !ctx.headOnlyOwnObject || objects.isNotEmpty()
                            ),
                        onClick = onSubmit,
                    )
                }
            }
        }
    }
}
