/*
 * Runs the migration for one finding with false as the second argument and shows its output,
 * without rescanning.
 */
package com.cyneno.rma

import androidx.compose.runtime.MutableState

internal suspend fun dryRunMigrate(
  item: Finding,
  progressNote: MutableState<String?>,
  busy: MutableState<Boolean>,
  retireOld: MutableState<Boolean>,
  status: MutableState<String>,
  detail: MutableState<String?>,
) {
  progressNote.value = "Dry-run migrate…"
  busy.value = true
  val (out, err) = runMigrate(item.location, false, retireOld.value)
  // Both flags are cleared before the result is checked, so either outcome ends not busy.
  busy.value = false
  progressNote.value = null
  if (err != null) {
    status.value = err
  } else {
    detail.value = out
    status.value = "Dry-run готовий"
  }
}
