/*
 * Generates an Ed25519 key pair through the native library, saves its OpenSSH texts into importDir
 * and shows the fingerprint and public key. Parsing and the file writes share one try, so any
 * failure, including a missing JSON field, becomes an error status, and the finally clears busy
 * and progressNote.
 */
package com.cyneno.rma

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import uniffi.rma.generateEd25519Json

internal suspend fun generateEd25519(
  importDir: File,
  busy: MutableState<Boolean>,
  progressNote: MutableState<String?>,
  detail: MutableState<String?>,
  status: MutableState<String>,
) {
  busy.value = true
  progressNote.value = "Generate Ed25519…"
  try {
    val rawGenerated = withContext(Dispatchers.IO) { generateEd25519Json("rma-android") }
    val obj = JSONObject(rawGenerated)
    val pub = obj.getString("public_openssh")
    val fp = obj.getString("fingerprint")
    val priv = obj.getString("private_openssh")
    withContext(Dispatchers.IO) {
      // A pair already in importDir (an earlier key or an imported one) is kept: the new pair takes
      // the first free numbered name.
      var name = "id_ed25519"
      var n = 1
      // Numbering starts at 2: a clash on id_ed25519 tries id_ed25519_2, then id_ed25519_3. A name
      // counts as taken if either the key or its .pub exists.
      while (File(importDir, name).exists() || File(importDir, "$name.pub").exists()) name = "id_ed25519_${++n}"
      File(importDir, name).writeText(priv)
      // The public key file gets a trailing newline, and the private text is written as returned.
      File(importDir, "$name.pub").writeText(pub + "\n")
    }
    detail.value =
      buildString {
        appendLine("Generated Ed25519")
        appendLine("fp $fp")
        appendLine(pub)
        appendLine()
        append("Saved under ${importDir.absolutePath}")
      }
    status.value = "Новий Ed25519 згенеровано в sandbox"
  } catch (e: Throwable) {
    status.value = "Помилка generate: ${e.message}"
  } finally {
    progressNote.value = null
    busy.value = false
  }
}
