/*
 * Copies a user-picked folder tree into app storage, then hands the copied directory to
 * scanImported, labelled as a folder import. The shared Compose states report progress: busy and
 * progressNote are set before the copy and cleared before scanImported is called. Any failure
 * while copying or starting the scan is written to status, and busy is cleared as well.
 */
package com.cyneno.rma

import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun copyPickedFolder(
    busy: MutableState<Boolean>,
    progressNote: MutableState<String?>,
    status: MutableState<String>,
    copyTree: (Uri) -> File,
    uri: Uri,
    scope: CoroutineScope,
    lastScanPath: MutableState<String?>,
    lastScanRoots: MutableState<List<String>>,
    p12Password: MutableState<String>,
    rsaOnly: MutableState<Boolean>,
    findings: MutableState<List<Finding>>,
    detail: MutableState<String?>,
) {
    busy.value = true
    progressNote.value = "Копіювання папки…"
    status.value = "Копіювання папки в sandbox…"
    try {
        // copyTree blocks, so it runs on the IO dispatcher; the suspend call resumes with the
        // copied root.
        val dir = withContext(Dispatchers.IO) { copyTree(uri) }
        busy.value = false
        progressNote.value = null
        scanImported(
            scope,
            busy,
            progressNote,
            status,
            lastScanPath,
            lastScanRoots,
            p12Password,
            rsaOnly,
            findings,
            detail,
            dir,
            "sandbox (папка)",
        )
    } catch (t: Throwable) {
        // A null message prints as "null" in the template.
        status.value = "Помилка: ${t.message}"
        progressNote.value = null
        busy.value = false
    }
}
