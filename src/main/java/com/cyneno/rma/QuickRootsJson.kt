/*
 * Returns the native binding's JSON for the root's absolute path.
 */
package com.cyneno.rma

import java.io.File

internal fun quickRootsJson(root: File): String = uniffi.rma.androidQuickRootsJson(root.absolutePath)
