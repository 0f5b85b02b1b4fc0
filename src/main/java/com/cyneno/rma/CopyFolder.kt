/*
 * Delegates folder copying to the supplied copyTree function and returns its File.
 */
package com.cyneno.rma

import android.net.Uri
import java.io.File

fun copyFolder(
    copyTree: (Uri) -> File,
    uri: Uri,
): File = copyTree(uri)
