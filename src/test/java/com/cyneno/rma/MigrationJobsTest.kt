package com.cyneno.rma

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MigrationJobsTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    private fun sshKeyScanned(): File {
        val key = File(sharedStorage(composeRule.activity), ".ssh/id_rsa")
        sshRsaKey(key, comment = "me@phone")
        composeRule.click("Швидко")
        composeRule.waitForText("1 finding(s)")
        return key
    }

    private fun certificateScanned(): File {
        val download = File(sharedStorage(composeRule.activity), "Download")
        tlsRsaKey(File(composeRule.activity.cacheDir, "server.key"), File(download, "server.crt"))
        composeRule.click("Швидко")
        composeRule.waitForText("RSA/2048 · x509 · tls")
        return download
    }

    /** The public key that ssh-keygen reads back from the private key file. */
    private fun publicKeyOf(privateKey: File): String {
        run("chmod", "600", privateKey.path) // ssh-keygen reads no key that others may read
        return run("ssh-keygen", "-y", "-f", privateKey.path).trim()
    }

    @Test
    fun dryRunShowsThePlanAndWritesNothing() {
        val key = sshKeyScanned()
        composeRule.click("Dry-run")
        composeRule.waitForText("DRY-RUN: ${key.path}")
        composeRule.waitForText("- write: ${key.parent}/id_ed25519.pub")
        assertEquals(listOf("id_rsa", "id_rsa.pub"), key.parentFile.list()!!.sorted())
    }

    @Test
    fun applyWritesTheEd25519PairRetiresTheOldKeyAndRescans() {
        val key = sshKeyScanned()
        composeRule.onAllNodes(isToggleable())[0].performClick()
        composeRule.onAllNodes(isToggleable())[1].performClick()
        composeRule.click("Apply")
        composeRule.waitForText("APPLIED: ${key.path}")
        composeRule.waitForText("ED25519/256 · openssh · ssh")
        val ed25519 = File(key.parent, "id_ed25519")
        val readBack = publicKeyOf(ed25519)
        assertEquals(File(key.parent, "id_ed25519.pub").readText().trim(), readBack)
        assertTrue(readBack.endsWith(" me@phone"))
        assertEquals(listOf("id_ed25519", "id_ed25519.pub", "id_rsa.pub.retired", "id_rsa.retired"), key.parentFile.list()!!.sorted())
    }

    @Test
    fun checklistShowsTheStepsForATlsKey() {
        certificateScanned()
        composeRule.click("Чеклист")
        composeRule.waitForText("CHECKLIST · TLS")
        composeRule.waitForText("Рекомендація: ecdsa-p256")
    }

    @Test
    fun csrDryRunWritesNothingAndApplyWritesKeyAndCsrForTheCertificatesName() {
        val download = certificateScanned()
        composeRule.click("CSR", substring = false)
        composeRule.waitForText("CSR DRY-RUN")
        assertEquals(listOf("server.crt"), download.list()!!.toList())

        composeRule.click("CSR apply")
        composeRule.waitForText("CSR WRITTEN")
        composeRule.waitForText("CN host.example")
        val csr = run("openssl", "req", "-in", "$download/server.ecdsa-p256.csr", "-noout", "-verify", "-subject")
        assertTrue(csr, csr.contains("verify OK") && csr.contains("CN = host.example"))
        assertTrue(File(download, "server.ecdsa-p256.key").readText().startsWith("-----BEGIN PRIVATE KEY-----"))
    }

    @Test
    fun newEd25519KeyIsWrittenIntoTheImportFolder() {
        composeRule.click("Новий Ed25519")
        composeRule.waitForText("Новий Ed25519 згенеровано в sandbox")
        val importDir = File(composeRule.activity.filesDir, "ssh_import")
        assertEquals(File(importDir, "id_ed25519.pub").readText().trim(), publicKeyOf(File(importDir, "id_ed25519")))
    }

    @Test
    fun dryRunOnAKeyThatIsGoneShowsTheLibrarysError() {
        val key = sshKeyScanned()
        key.delete()
        composeRule.click("Dry-run")
        composeRule.waitForText("Помилка migrate: cannot read ${key.path}")
        assertFalse(File(key.parent, "id_ed25519").exists())
    }
}
