package com.cyneno.rma

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ImportJobsTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    private val picked = Files.createTempDirectory("picked").toFile()
    private val importDir get() = File(composeRule.activity.filesDir, "ssh_import")

    /** An OpenVPN config with the inline key and certificate of a TLS RSA key. */
    private fun ovpn(file: File) {
        tlsRsaKey(File(picked, "vpn.key"), File(picked, "vpn.crt"))
        file.parentFile.mkdirs()
        file.writeText("client\n<cert>\n${File(picked, "vpn.crt").readText()}</cert>\n<key>\n${File(picked, "vpn.key").readText()}</key>\n")
        File(picked, "vpn.key").delete()
        File(picked, "vpn.crt").delete()
    }

    @Test
    fun importFilesCopiesThePickedDocumentsAndScansThem() {
        val activity = composeRule.activity
        ovpn(File(picked, "office.ovpn"))
        sshRsaKey(File(picked, "id_rsa"))
        val uris = listOf("office.ovpn", "id_rsa").map { name ->
            Uri.parse("content://picker/$name").also {
                shadowOf(activity.contentResolver).registerInputStream(it, File(picked, name).inputStream())
            }
        }
        File(importDir, "left-over.pem").writeText("from an earlier import")

        composeRule.click("Файли")
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.action)
        val clip = ClipData.newRawUri("picked", uris[0]).apply { addItem(ClipData.Item(uris[1])) }
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, Intent().apply { clipData = clip })

        composeRule.waitForText("2 finding(s) · файли (2)")
        composeRule.waitForText("RSA/2048 · ovpn · vpn")
        composeRule.waitForText("RSA/2048 · openssh · ssh")
        assertEquals(listOf("import-0.bin", "import-1.bin"), importDir.list()!!.sorted())
    }

    @Test
    fun importFolderCopiesThePickedTreeAndScansIt() {
        val activity = composeRule.activity
        val tree = File(picked, "keys")
        sshRsaKey(File(tree, "id_rsa"))
        ovpn(File(tree, "vpn/home.ovpn"))
        TreeProvider.base = picked
        Robolectric.setupContentProvider(TreeProvider::class.java, "tree")

        composeRule.click("Папка")
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked.action)
        val treeUri = DocumentsContract.buildTreeDocumentUri("tree", "keys")
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, Intent().setData(treeUri))

        composeRule.waitForText("2 finding(s) · папка ssh_import")
        composeRule.waitForText("${importDir.absolutePath}/vpn/home.ovpn")
        assertTrue(File(importDir, "id_rsa.pub").isFile)
    }

    @Test
    fun importCacheListsTheImportedFiles() {
        File(importDir, "sub").mkdirs()
        File(importDir, "sub/server.pem").writeText("-")
        composeRule.click("Вміст import-cache")
        composeRule.waitForText("import-cache: ${importDir.absolutePath}")
        composeRule.waitForText("${importDir.absolutePath}/sub/server.pem")
    }
}

/** A document tree over the files under base, as the system's folder picker hands one out. */
class TreeProvider : ContentProvider() {
    companion object {
        lateinit var base: File
    }

    private fun file(uri: Uri) = File(base, DocumentsContract.getDocumentId(uri))

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
        val files = if (uri.lastPathSegment == "children") file(uri).listFiles()!!.sorted() else listOf(file(uri))
        val columns = projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID)
        return MatrixCursor(columns).apply {
            for (f in files) {
                addRow(columns.map { column ->
                    when (column) {
                        Document.COLUMN_DOCUMENT_ID -> f.relativeTo(base).path
                        Document.COLUMN_DISPLAY_NAME -> f.name
                        Document.COLUMN_MIME_TYPE -> if (f.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream"
                        else -> null
                    }
                })
            }
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
