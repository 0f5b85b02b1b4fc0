package com.cyneno.rma

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ScanJobsTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun quickScanListsKeysInDownloadAndSsh() {
        val storage = sharedStorage(composeRule.activity)
        val fingerprint = sshRsaKey(File(storage, ".ssh/id_rsa"))
        tlsRsaKey(File(storage, "Download/server.key"), File(storage, "Download/server.crt"))
        composeRule.click("Швидко")
        composeRule.waitForText("3 finding(s) · швидко (2 корені)")
        composeRule.waitForText("RSA/2048 · openssh · ssh · $fingerprint")
        composeRule.waitForText("RSA/2048 · x509 · tls")
    }

    @Test
    fun fullScanWalksSharedStorage() {
        val storage = sharedStorage(composeRule.activity)
        sshRsaKey(File(storage, "Backup/old/id_rsa"))
        composeRule.click("Весь диск")
        composeRule.waitForText("1 finding(s) · весь диск ${storage.absolutePath}")
    }

    @Test
    fun storageAccessIsAskedForAndTheScanRunsOnceGranted() {
        val activity = composeRule.activity
        val storage = sharedStorage(activity, grant = false)
        sshRsaKey(File(storage, "Download/id_rsa"))

        composeRule.click("Швидко")
        var asked = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, asked.action)
        assertEquals("package:com.cyneno.rma", asked.dataString)
        shadowOf(activity).receiveResult(asked, 0, Intent())
        composeRule.waitForText("Потрібен доступ «Усі файли»")

        composeRule.click("Весь диск")
        asked = shadowOf(activity).nextStartedActivityForResult.intent
        grantAllFilesAccess(activity)
        shadowOf(activity).receiveResult(asked, 0, Intent())
        composeRule.waitForText("1 finding(s) · весь диск")
    }

    @Test
    fun p12PasswordAndRsaOnlyFeedTheScan() {
        val storage = sharedStorage(composeRule.activity)
        val download = File(storage, "Download")
        tlsRsaKey(File(download, "tls/server.key"), File(download, "tls/server.crt"))
        run("openssl", "pkcs12", "-export", "-inkey", "$download/tls/server.key", "-in", "$download/tls/server.crt",
            "-out", "$download/server.p12", "-passout", "pass:secret")
        File(download, "tls").deleteRecursively()
        run("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", "$download/id_ed25519")

        composeRule.onAllNodes(isToggleable())[0].performClick()
        composeRule.click("Швидко")
        composeRule.waitForText("UNKNOWN · pkcs12 · tls · encrypted")
        composeRule.waitForText("ED25519/256 · openssh")

        composeRule.onAllNodes(isToggleable())[0].performClick()
        composeRule.onNode(hasSetTextAction()).performTextInput("secret")
        composeRule.click("Швидко")
        composeRule.waitForText("RSA/2048 · pkcs12 · tls")
        assertEquals(0, composeRule.onAllNodesWithText("ED25519", substring = true).fetchSemanticsNodes().size)
    }
}
