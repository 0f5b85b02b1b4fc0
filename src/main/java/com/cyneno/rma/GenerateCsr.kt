/*
 * Builds a TLS certificate signing request for a finding through the native generateTlsCsrJson
 * call, which writes it next to the file when apply is true and only does a dry-run otherwise. A
 * comment such as "CN=example.com, O=X" yields the common name "example.com".
 */
package com.cyneno.rma

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uniffi.rma.generateTlsCsrJson

suspend fun generateCsr(
    item: Finding,
    apply: Boolean,
    progressNote: MutableState<String?>,
    busy: MutableState<Boolean>,
    detail: MutableState<String?>,
    status: MutableState<String>,
) {
    // Common name from the CN= part of the comment, else the file name without extension
    val cn = item.comment?.let { c ->
        Regex("CN=([^,/;]+)").find(c)?.groupValues?.getOrNull(1)?.trim()
    } ?: File(item.location).nameWithoutExtension.ifBlank { "localhost" }
    progressNote.value = if (apply) "Generate CSR…" else "CSR dry-run…"
    busy.value = true
    try {
        // Runs the native call on the IO dispatcher, so the caller's context is not blocked.
        val json = withContext(Dispatchers.IO) { generateTlsCsrJson(item.location, cn, apply) }
        detail.value = formatCsrResult(json)
        status.value = if (apply) "CSR записано поруч із файлом" else "CSR dry-run готовий"
    } catch (e: Throwable) {
        status.value = "Помилка CSR: ${e.message}"
    } finally {
        // Runs on both success and failure, so the progress note and busy flag never stay set.
        progressNote.value = null
        busy.value = false
    }
}
