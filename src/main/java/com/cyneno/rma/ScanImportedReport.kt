/*
 * Runs the native scan on one directory with a fixed depth of 8.
 */
package com.cyneno.rma

import androidx.compose.runtime.MutableState
import java.io.File

internal fun scanImportedReport(dir: File, pwd: String?, rsaOnly: MutableState<Boolean>): String =
    uniffi.rma.scanSshPathsJson(listOf(dir.absolutePath), rsaOnly.value, pwd, 8u)
