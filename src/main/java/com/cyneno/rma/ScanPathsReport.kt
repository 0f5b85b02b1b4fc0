/*
 * Runs the same native scan over many paths with a caller-chosen depth; rsaOnly is read once per
 * call.
 */
package com.cyneno.rma

import androidx.compose.runtime.MutableState

internal fun scanPathsReport(paths: List<String>, pwd: String?, depth: UInt, rsaOnly: MutableState<Boolean>): String =
    uniffi.rma.scanSshPathsJson(paths, rsaOnly.value, pwd, depth)
