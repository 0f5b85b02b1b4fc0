package com.cyneno.rma

import android.Manifest
import android.app.AppOpsManager
import android.app.Application
import android.content.Context
import android.os.Environment
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/** Runs a tool such as ssh-keygen or openssl and gives its output. */
fun run(vararg command: String): String {
    val process = ProcessBuilder(*command).redirectErrorStream(true).start()
    val output = process.inputStream.bufferedReader().readText()
    assertEquals(output, 0, process.waitFor())
    return output
}

/** An OpenSSH RSA key pair at file, with the fingerprint ssh-keygen gives it. */
fun sshRsaKey(file: File, comment: String = "me@phone"): String {
    file.parentFile.mkdirs()
    run("ssh-keygen", "-q", "-t", "rsa", "-b", "2048", "-N", "", "-C", comment, "-f", file.path)
    return run("ssh-keygen", "-lf", file.path).split(" ")[1]
}

/** A TLS RSA key (PKCS#8 PEM) and its self-signed certificate for CN=host.example. */
fun tlsRsaKey(key: File, cert: File) {
    key.parentFile.mkdirs()
    cert.parentFile.mkdirs()
    run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", key.path, "-out", cert.path,
        "-subj", "/CN=host.example/O=org", "-days", "2")
}

/**
 * Shared storage as a device has it (Robolectric starts with no external dirs). Without grant, the
 * «all files» access of Android 11+ is off as after install: its app-op at its default, which falls
 * back to the permission (Robolectric grants every permission that the manifest names).
 */
fun sharedStorage(context: Context, grant: Boolean = true): File {
    ShadowEnvironment.addExternalDir("emulated")
    if (grant) {
        grantAllFilesAccess(context)
    } else {
        setAllFilesAccess(context, AppOpsManager.MODE_DEFAULT)
        shadowOf(context.applicationContext as Application).denyPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
    }
    return Environment.getExternalStorageDirectory()
}

/** What the all-files settings page does when the user allows it. */
fun grantAllFilesAccess(context: Context) = setAllFilesAccess(context, AppOpsManager.MODE_ALLOWED)

private fun setAllFilesAccess(context: Context, mode: Int) {
    shadowOf(context.getSystemService(AppOpsManager::class.java)).setMode(
        AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, context.applicationInfo.uid, context.packageName, mode,
    )
}

fun ComposeContentTestRule.waitForText(text: String, timeout: Long = 20_000) =
    waitUntil(timeout) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

fun ComposeContentTestRule.click(text: String, substring: Boolean = true) {
    onNode(hasText(text, substring = substring) and hasClickAction()).performScrollTo().performClick()
}
