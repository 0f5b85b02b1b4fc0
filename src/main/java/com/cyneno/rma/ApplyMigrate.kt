/*
 * Applies a migration to one finding's location, then rescans so the findings list shows the
 * result. Progress, outcome and the new findings all go through the shared Compose states passed
 * in. busy and progressNote are cleared either right after a failed migration or in the finally
 * after the rescan.
 */
package com.cyneno.rma

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uniffi.rma.scanSshPathsJson

internal suspend fun applyMigrate(
  item: Finding,
  progressNote: MutableState<String?>,
  busy: MutableState<Boolean>,
  retireOld: MutableState<Boolean>,
  status: MutableState<String>,
  detail: MutableState<String?>,
  p12Password: MutableState<String>,
  lastScanRoots: MutableState<List<String>>,
  importDir: File,
  lastScanPath: MutableState<String?>,
  rsaOnly: MutableState<Boolean>,
  findings: MutableState<List<Finding>>,
) {
  progressNote.value = "Apply migrate…"
  busy.value = true
  // Passes true where dryRunMigrate passes false; on an error the function stops before any
  // rescan.
  val (out, err) = runMigrate(item.location, true, retireOld.value)
  if (err != null) {
    status.value = err
    progressNote.value = null
    busy.value = false
    return
  }
  detail.value = out
  status.value = "Міграцію застосовано"
  progressNote.value = "Пересканування…"
  try {
    // A blank password is passed as null rather than as an empty string.
    val pwd = p12Password.value.trim().takeIf { it.isNotEmpty() }
    // Roots fall back from the last root list, to lastScanPath, to importDir; with neither set,
    // only importDir.absolutePath is scanned.
    val roots = lastScanRoots.value.takeIf { it.isNotEmpty() } ?: listOf(lastScanPath.value ?: importDir.absolutePath)
    val json = withContext(Dispatchers.IO) { scanSshPathsJson(roots, rsaOnly.value, pwd, 6u) }
    try {
      findings.value = parseFindings(json)
    } catch (_: Throwable) {
      // A report that cannot be parsed leaves the findings list unchanged.
    }
  } catch (_: Throwable) {
    // Rescan failures are ignored; the migration result is already shown.
  } finally {
    progressNote.value = null
    busy.value = false
  }
}
