package com.cyneno.rma

import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.documentfile.provider.DocumentFile
import java.io.File

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // This only makes sure the folder exists; clearing it happens when a copy
                    // starts.
                    val importDir = File(filesDir, "ssh_import").apply { mkdirs() }
                    val copyTree: (android.net.Uri) -> File = { treeUri -> copyTreeToImport(treeUri) }
                    val copyFiles: (List<android.net.Uri>) -> File = { files -> copyFilesToImport(files) }
                    RmaApp(importDir = importDir, copyTree = copyTree, copyFiles = copyFiles)
                }
            }
        }
    }
    
    /**
     * Each copy starts from an empty folder, so files from an earlier import never mix with the
     * new one.
     */
    private fun prepareImportDir(): File {
        val importDir = File(filesDir, "ssh_import")
        if (importDir.exists()) {
            importDir.deleteRecursively()
        }
        importDir.mkdirs()
        return importDir
    }
    
    private fun copyTreeToImport(treeUri: android.net.Uri): File {
        val importDir = prepareImportDir()
        // By this point the previous import has already been deleted, so a failure leaves the
        // folder empty.
        val tree = DocumentFile.fromTreeUri(this, treeUri)
            ?: throw IllegalStateException("Cannot open selected folder")
        copyDocumentTree(tree, importDir)
        return importDir
    }
    
    private fun copyFilesToImport(files: List<android.net.Uri>): File {
        val importDir = prepareImportDir()
        var idx = 0
        for (fileUri in files) {
            val doc = DocumentFile.fromSingleUri(this, fileUri)
            // Files without a display name get a numbered fallback name
            val name = doc?.name ?: "import-${idx++}.bin"
            // Names that would land outside importDir are skipped; a repeated name overwrites the
            // earlier file.
            val target = childInside(importDir, name) ?: continue
            contentResolver.openInputStream(fileUri)?.use { input ->
                target.outputStream().use { out ->
                    input.copyTo(out)
                }
            }
        }
        return importDir
    }
    
    private fun childInside(base: File, name: String): File? {
        val target = File(base, name)
        val basePath = base.canonicalPath
        val targetPath = target.canonicalPath
        // The added separator rejects names that resolve to the base itself or to a sibling
        // sharing its prefix, such as "ssh_import2"; names using ".." to leave the base give null.
        return if (targetPath.startsWith(basePath + File.separator)) target else null
    }

    private fun copyDocumentTree(root: DocumentFile, outRoot: File) {
        for (child in root.listFiles()) {
            // Children without a name cannot be placed and are skipped.
            val name = child.name ?: continue
            val target = childInside(outRoot, name) ?: continue
            if (child.isDirectory) {
                val childOut = target
                childOut.mkdirs()
                copyDocumentTree(child, childOut)
            } else if (child.isFile) {
                contentResolver.openInputStream(child.uri)?.use { input ->
                    target.outputStream().use { out ->
                        input.copyTo(out)
                    }
                }
            }
        }
    }
}
