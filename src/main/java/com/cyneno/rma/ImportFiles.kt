/*
 * Copies the picked files into a sandbox folder off the caller's thread, then hands that folder to
 * scanImported with a label giving the file count. Shared Compose state holders carry the busy
 * flag, progress text and status, and are passed on unchanged to the scan.
 */
package com.cyneno.rma

import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun importFiles(
    uris: List<Uri>,
    busy: MutableState<Boolean>,
    progressNote: MutableState<String?>,
    status: MutableState<String>,
    copyFiles: (List<Uri>) -> File,
    scope: CoroutineScope,
    lastScanPath: MutableState<String?>,
    lastScanRoots: MutableState<List<String>>,
    p12Password: MutableState<String>,
    rsaOnly: MutableState<Boolean>,
    findings: MutableState<List<Finding>>,
    detail: MutableState<String?>,
) {
    // importFiles returns at once, and all work happens in this launched coroutine.
    scope.launch {
        busy.value = true
        progressNote.value = "Імпорт ${uris.size} файл(ів)…"
        status.value = "Копіювання файлів у sandbox…"
        try {
            // The File returned by copyFiles becomes the root that scanImported scans.
            val sandbox = withContext(Dispatchers.IO) { copyFiles(uris) }
            busy.value = false
            progressNote.value = null
            scanImported(
                scope, busy, progressNote, status,
                lastScanPath, lastScanRoots, p12Password, rsaOnly,
                findings, detail, sandbox, "sandbox (${uris.size} файл(ів))",
            )
        } catch (e: Throwable) {
            // Catches failures from copying or thrown directly by scanImported, and clears
            // progress and busy so the UI is not left waiting.
            status.value = "Помилка: ${e.message}"
            progressNote.value = null
            busy.value = false
        }
    }
}
