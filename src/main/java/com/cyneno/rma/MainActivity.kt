/*
 * Provides a single Compose screen that finds key and certificate files, lists them as findings,
 * and runs per-finding actions. Scans either walk shared storage directly, after the storage
 * permission is granted, or run on a private copy of user-picked files or a folder. All scan,
 * import and action coroutines share one set of Compose state holders: busy, progress note,
 * status, findings, detail and the last scanned roots. Each report comes back as a JSON string and
 * is turned into Finding objects by parseFindings. An applied migration rescans the roots of the
 * last scan so the list stays current.
 */
package com.cyneno.rma

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import uniffi.rma.migrateSshJson

/**
 * Hosts the Compose UI and owns the copy-to-private-storage helpers, because they need the
 * activity's filesDir and contentResolver.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // Here the import folder is only created, not wiped, so its earlier contents
                    // stay listable through the import-cache button until the next import.
                    val importDir = File(filesDir, "ssh_import").apply { mkdirs() }
                    RmaApp(importDir = importDir, copyTree = ::copyTreeToImport, copyFiles = ::copyFilesToImport)
                }
            }
        }
    }
    
    /**
     * Each import starts from an empty folder, so files from a previous import are never rescanned
     * together with the new ones.
     */
    private fun prepareImportDir(): File {
        val importDir = File(filesDir, "ssh_import")
        if (importDir.exists()) {
            importDir.deleteRecursively()
        }
        importDir.mkdirs()
        return importDir
    }
    
    /**
     * Throws when the tree URI cannot be opened; the picker callback catches this and shows it as
     * the status.
     */
    private fun copyTreeToImport(treeUri: Uri): File {
        val importDir = prepareImportDir()
        val tree = DocumentFile.fromTreeUri(this, treeUri)
            ?: throw IllegalStateException("Cannot open selected folder")
        copyDocumentTree(tree, importDir)
        return importDir
    }
    
    /**
     * Copies each picked document flat into the freshly emptied import folder; a later file with
     * the same name replaces an earlier one.
     */
    private fun copyFilesToImport(files: List<Uri>): File {
        val importDir = prepareImportDir()
        // Counts only unnamed files, so if the first and third are unnamed they become
        // import-0.bin and import-1.bin.
        var idx = 0
        for (fileUri in files) {
            val doc = DocumentFile.fromSingleUri(this, fileUri)
            // Files without a display name get a numbered fallback name
            val name = doc?.name ?: "import-${idx++}.bin"
            // Names that resolve outside the import folder are skipped instead of copied.
            val target = childInside(importDir, name) ?: continue
            // When the provider returns no stream the file is skipped and no target file is
            // created.
            contentResolver.openInputStream(fileUri)?.use { input ->
                target.outputStream().use { out ->
                    input.copyTo(out)
                }
            }
        }
        return importDir
    }
    
    /**
     * Accepts a name only if its canonical path lies strictly below base: "../x" resolves outside
     * and "." resolves to base itself, so both return null.
     */
    private fun childInside(base: File, name: String): File? {
        val target = File(base, name)
        val basePath = base.canonicalPath
        val targetPath = target.canonicalPath
        return if (targetPath.startsWith(basePath + File.separator)) target else null
    }

    /**
     * Mirrors a document tree recursively into outRoot, applying the same name check at every
     * level.
     */
    private fun copyDocumentTree(root: DocumentFile, outRoot: File) {
        for (child in root.listFiles()) {
            // Children with no display name cannot be mapped to a file name and are skipped.
            val name = child.name ?: continue
            val target = childInside(outRoot, name) ?: continue
            // Entries that report neither directory nor file are ignored.
            if (child.isDirectory) {
                target.mkdirs()
                copyDocumentTree(child, target)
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

/**
 * Root of shared external storage, used by both the quick and the full-disk scan.
 */
private fun defaultScanRoot(): File = Environment.getExternalStorageDirectory()

// Android 11+ needs "all files" access; older versions only the read permission.
private fun hasStorageAccess(context: Context): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Environment.isExternalStorageManager()
    } else {
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED
    }

/**
 * Screen state lives in remembered MutableState holders; those passed to top-level helpers are
 * kept as holder objects, the rest are used only through delegates.
 */
@Composable
private fun RmaApp(
    importDir: File,
    copyTree: (Uri) -> File,
    copyFiles: (List<Uri>) -> File,
) {
    val context = LocalContext.current
    // The holder itself, not its value, goes to the scan helpers, so they receive the live state
    // object.
    val rsaOnlyState = remember { mutableStateOf(true) }
    var rsaOnly by rsaOnlyState
    var retireOld by remember { mutableStateOf(false) }
    val p12PasswordState = remember { mutableStateOf("") }
    var p12Password by p12PasswordState
    val statusState = remember {
        mutableStateOf(
            "«Швидко» — Download/Documents/.ssh. «Файли» — кілька .ovpn/.pem/.p12. " +
                "Termux: скопіюй ~/.ssh у shared storage або Share → RMA.",
        )
    }
    var status by statusState
    val findingsState = remember { mutableStateOf<List<Finding>>(emptyList()) }
    var findings by findingsState
    val detailState = remember { mutableStateOf<String?>(null) }
    var detail by detailState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val progressNoteState = remember { mutableStateOf<String?>(null) }
    var progressNote by progressNoteState
    val lastScanPathState = remember { mutableStateOf<String?>(null) }
    var lastScanPath by lastScanPathState
    val lastScanRootsState = remember { mutableStateOf<List<String>>(emptyList()) }
    var lastScanRoots by lastScanRootsState
    val scope = rememberCoroutineScope()

    // Launches a scan of the given roots off the main thread and replaces findings with the
    // result; busy is cleared in finally so the buttons are re-enabled even after a failure.
    fun runScanPaths(paths: List<String>, label: String, depth: Int = 6) {
        if (paths.isEmpty()) {
            status = "Немає доступних коренів для сканування."
            return
        }
        scope.launch {
            busy = true
            progressNote = "Читання $label…"
            status = "Сканування $label…"
            try {
                // A blank or whitespace-only password is passed as null, e.g. "  " becomes null.
                val secret = p12Password.trim().ifEmpty { null }
                val reportJson = withContext(Dispatchers.IO) {
                    scanPathsReport(paths, secret, depth.toUInt(), rsaOnlyState)
                }
                findings = parseFindings(reportJson)
                detail = null
                // The roots are remembered only after a successful scan; Apply later rescans them.
                lastScanPath = paths.firstOrNull()
                lastScanRoots = paths
                // An empty result shows the longer hint text instead of a bare count.
                status = if (findings.isEmpty()) {
                    emptyHint(label)
                } else {
                    "${findings.size} finding(s) · $label"
                }
                progressNote = null
            } catch (t: Throwable) {
                status = "Помилка: ${t.message}"
                progressNote = null
            } finally {
                busy = false
            }
        }
    }

    // Single-root scan with a shallower default depth of 4.
    fun runScanAt(path: String, label: String, depth: Int = 4) {
        runScanPaths(listOf(path), label, depth)
    }

    // Asks quickRootsJson for suggested roots, then hands them to runScanPaths, which starts its
    // own coroutine.
    fun scanQuickRoots() {
        val storage = defaultScanRoot()
        if (!storage.isDirectory) {
            status = "Немає доступу до спільної пам’яті (${storage.absolutePath})"
            return
        }
        scope.launch {
            busy = true
            progressNote = "Шукаю типові папки…"
            try {
                // The result is read as a JSON array of path strings; a malformed result throws
                // and ends in the catch below.
                val rootsJson = withContext(Dispatchers.IO) { quickRootsJson(storage) }
                val suggested = JSONArray(rootsJson)
                val paths = mutableListOf<String>()
                for (i in 0 until suggested.length()) {
                    paths.add(suggested.getString(i))
                }
                if (paths.isEmpty()) {
                    // Nothing suggested: fall back to the usual folders that exist.
                    listOf("Download", "Documents", ".ssh")
                        .map { File(storage, it) }
                        .filter { it.isDirectory }
                        .mapTo(paths) { it.absolutePath }
                }
                // Busy is cleared before the hand-off because runScanPaths runs in a separate
                // coroutine that sets and clears busy itself.
                busy = false
                progressNote = null
                // With no suggestions and none of the fallback folders present, the whole storage
                // root is scanned at depth 3 instead of 6.
                if (paths.isEmpty()) {
                    runScanAt(storage.absolutePath, "весь диск ${storage.absolutePath}", 3)
                } else {
                    runScanPaths(paths, "швидко (${paths.size} корені)", 6)
                }
            } catch (t: Throwable) {
                busy = false
                progressNote = null
                status = "Помилка: ${t.message}"
            }
        }
    }

    // Full-disk scan of the storage root at depth 4.
    fun scanSharedStorage() {
        val storage = defaultScanRoot()
        if (!storage.isDirectory) {
            status = "Немає доступу до спільної пам’яті (${storage.absolutePath})"
            return
        }
        runScanAt(storage.absolutePath, "весь диск ${storage.absolutePath}", 4)
    }

    // Remembers which scan the user asked for, so the permission callbacks, which run after
    // returning from a dialog or Settings, can start it; any value other than "full" means quick.
    var pendingScanMode by remember { mutableStateOf("quick") }

    // The Settings screen returns no grant result, so access is checked again once the user comes
    // back.
    val manageStorageLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        if (hasStorageAccess(context)) {
            if (pendingScanMode == "full") {
                scanSharedStorage()
            } else {
                scanQuickRoots()
            }
        } else {
            status = "Потрібен доступ «Усі файли», щоб сканувати пам’ять автоматично."
        }
    }

    // Pre-Android-11 path: the runtime read permission result decides whether the pending scan
    // starts.
    val legacyReadLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            if (pendingScanMode == "full") {
                scanSharedStorage()
            } else {
                scanQuickRoots()
            }
        } else {
            status = "Без дозволу на сховище автоскан недоступний — обери папку вручну."
        }
    }

    // Scans at once when access is already held; otherwise requests it, and the launchers above
    // resume the scan.
    fun requestAccessAndScan(mode: String) {
        pendingScanMode = mode
        if (hasStorageAccess(context)) {
            if (mode == "full") {
                scanSharedStorage()
            } else {
                scanQuickRoots()
            }
            return
        }
        // Android 11+ needs the all-files settings page for this app's package instead of a
        // runtime permission dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            status = "Відкриваю налаштування доступу до всіх файлів…"
            manageStorageLauncher.launch(
                Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION).apply {
                    data = Uri.parse("package:${context.packageName}")
                },
            )
        } else {
            legacyReadLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }

    // Forwards the screen's state holders to the top-level scanImported, which cannot reach this
    // composable's delegated locals.
    fun scanImported(dir: File, label: String) {
        scanImported(
            scope, busyState, progressNoteState, statusState, lastScanPathState, lastScanRootsState,
            p12PasswordState, rsaOnlyState, findingsState, detailState, dir, label,
        )
    }

    // A null URI means the picker was cancelled, and nothing happens.
    val folderPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree(),
    ) { uri ->
        if (uri != null) {
            scope.launch {
                busy = true
                progressNote = "Копіюю папку…"
                status = "Імпорт папки…"
                try {
                    // Copying runs on the IO dispatcher; afterwards scanImported launches the scan
                    // in a new coroutine and clears busy when it finishes.
                    val dir = withContext(Dispatchers.IO) { copyTree(uri) }
                    scanImported(dir, "папка ${dir.name}")
                } catch (t: Throwable) {
                    // This catch covers only the copy, so busy is reset here; once the scan is
                    // launched, scanImported resets busy itself.
                    busy = false
                    progressNote = null
                    status = "Помилка: ${t.message}"
                }
            }
        }
    }

    // Same flow as the folder picker, but for a list of individual documents; an empty list means
    // cancelled.
    val filesPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris ->
        if (uris.isNotEmpty()) {
            scope.launch {
                busy = true
                progressNote = "Копіюю файли…"
                status = "Імпорт файлів…"
                try {
                    val dir = withContext(Dispatchers.IO) { copyFiles(uris) }
                    // The label counts the selected URIs, including any skipped during the copy.
                    scanImported(dir, "файли (${uris.size})")
                } catch (t: Throwable) {
                    busy = false
                    progressNote = null
                    status = "Помилка: ${t.message}"
                }
            }
        }
    }

    val scroll = rememberScrollState()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scroll)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("RSA Migration Assistant", style = MaterialTheme.typography.headlineSmall)
        Text(
            "Шукає PEM / OpenSSH / PKCS#12 / CRT / OpenVPN (.ovpn з <key>). " +
                "Ключі з Termux/VPN/Keystore — через «Файли» або копію в Download.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = rsaOnly, onCheckedChange = { rsaOnly = it }, enabled = !busy)
            Text("Лише RSA")
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = retireOld, onCheckedChange = { retireOld = it }, enabled = !busy)
            Text("Retire old RSA (після Apply)")
        }
        OutlinedTextField(
            value = p12Password,
            onValueChange = { p12Password = it },
            label = { Text("Пароль .p12 (якщо є)") },
            singleLine = true,
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
        )

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Button(
                onClick = { requestAccessAndScan("quick") },
                enabled = !busy,
            ) {
                Text("Швидко (Download/Documents)")
            }
            OutlinedButton(
                onClick = { requestAccessAndScan("full") },
                enabled = !busy,
            ) {
                Text("Весь диск")
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(
                onClick = { filesPicker.launch(arrayOf("*/*")) },
                enabled = !busy,
            ) {
                Text("Файли (Documents UI)")
            }
            OutlinedButton(
                onClick = { folderPicker.launch(null) },
                enabled = !busy,
            ) {
                Text("Папка…")
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Lists every regular file under the import folder, one absolute path per line, in the
            // detail panel.
            OutlinedButton(
                onClick = {
                    scope.launch {
                        busy = true
                        progressNote = "import-cache…"
                        try {
                            val listing = withContext(Dispatchers.IO) {
                                importDir.walkTopDown()
                                    .filter { it.isFile }
                                    .joinToString("\n") { it.absolutePath }
                            }
                            // An empty folder gives an empty string, which is mapped to null so
                            // the detail panel is hidden.
                            detail = listing.ifEmpty { null }
                            status = "import-cache: ${importDir.absolutePath}"
                        } catch (t: Throwable) {
                            status = "Помилка: ${t.message}"
                        } finally {
                            busy = false
                            progressNote = null
                        }
                    }
                },
                enabled = !busy,
            ) {
                Text("Вміст import-cache")
            }
            // Hands the import folder and state holders to generateEd25519 inside a coroutine.
            OutlinedButton(
                onClick = {
                    scope.launch { generateEd25519(importDir, busyState, progressNoteState, detailState, statusState) }
                },
                enabled = !busy,
            ) {
                Text("Новий Ed25519")
            }
        }

        // The progress bar and note appear only while an operation holds busy.
        if (busy) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            progressNote?.let {
                Text(it, style = MaterialTheme.typography.bodySmall)
            }
        }
        Text(status, style = MaterialTheme.typography.bodySmall)
        HorizontalDivider()

        // One card per finding; each callback captures its own item.
        findings.forEach { item ->
            FindingRow(
                item = item,
                busy = busy,
                onDryRun = {
                    scope.launch {
                        busy = true
                        progressNote = "Dry-run…"
                        // Dry-run passes apply = false; runMigrate catches its own errors, so busy
                        // is always cleared afterwards.
                        val (text, error) = runMigrate(item.location, false, retireOld)
                        // Exactly one of text and error is non-null, so the panel shows the report
                        // or the error message.
                        detail = text ?: error
                        status = error ?: "Dry-run: ${item.location}"
                        progressNote = null
                        busy = false
                    }
                },
                onApply = {
                    scope.launch {
                        busy = true
                        progressNote = "Apply…"
                        val (text, error) = runMigrate(item.location, true, retireOld)
                        detail = text ?: error
                        status = error ?: "Applied: ${item.location}"
                        // Only a successful apply triggers a rescan; on failure the current
                        // findings stay as they are.
                        if (error == null) {
                            // Rescan the last roots so the list reflects the migration.
                            try {
                                // Falls back first to the last single scan path and then to the
                                // import folder, when no roots were recorded.
                                val roots = lastScanRoots.ifEmpty { listOf(lastScanPath ?: importDir.absolutePath) }
                                val secret = p12Password.trim().ifEmpty { null }
                                val reportJson = withContext(Dispatchers.IO) {
                                    // The depth is fixed at 6 whatever the original scan used (4
                                    // or 3 for full disk). An imported folder is rescanned here
                                    // through scanPathsReport, not scanImportedReport.
                                    scanPathsReport(roots, secret, 6u, rsaOnlyState)
                                }
                                // A failed rescan only updates the status, and the pre-apply
                                // findings remain shown.
                                findings = parseFindings(reportJson)
                            } catch (t: Throwable) {
                                status = "Помилка: ${t.message}"
                            }
                        }
                        progressNote = null
                        busy = false
                    }
                },
                onChecklist = {
                    detail = tlsChecklist(item)
                    status = "Чеклист у панелі нижче"
                },
                onCsr = { apply ->
                    scope.launch {
                        // generateCsr receives the Boolean from the card: false for the CSR
                        // button, true for CSR apply.
                        generateCsr(item, apply, progressNoteState, busyState, detailState, statusState)
                    }
                },
            )
            HorizontalDivider()
        }

        // The result panel appears only while detail is non-null; each new scan clears it.
        detail?.let {
            Text("Plan / result", style = MaterialTheme.typography.titleSmall)
            Text(
                it,
                style = MaterialTheme.typography.bodySmall,
                fontFamily = FontFamily.Monospace,
            )
        }
    }
}

/**
 * Scans an imported folder through scanImportedReport, using the same busy, status and findings
 * handling as runScanPaths.
 */
internal fun scanImported(
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    progressNoteState: MutableState<String?>,
    statusState: MutableState<String>,
    lastScanPathState: MutableState<String?>,
    lastScanRootsState: MutableState<List<String>>,
    p12PasswordState: MutableState<String>,
    rsaOnlyState: MutableState<Boolean>,
    findingsState: MutableState<List<Finding>>,
    detailState: MutableState<String?>,
    dir: File,
    label: String,
) {
    // Local delegates over the passed holders let the body read and write state as in the
    // composable.
    var busy by busyState
    var progressNote by progressNoteState
    var status by statusState
    var lastScanPath by lastScanPathState
    var lastScanRoots by lastScanRootsState
    val p12Password by p12PasswordState
    var findings by findingsState
    var detail by detailState
    scope.launch {
        busy = true
        progressNote = "Сканування $label…"
        status = "Сканування $label…"
        try {
            // The roots are recorded before scanning starts, so a later Apply rescans this folder
            // even if this scan fails.
            lastScanPath = dir.absolutePath
            lastScanRoots = listOf(dir.absolutePath)
            val secret = p12Password.trim().ifEmpty { null }
            val reportJson = withContext(Dispatchers.IO) {
                scanImportedReport(dir, secret, rsaOnlyState)
            }
            findings = parseFindings(reportJson)
            detail = null
            status = if (findings.isEmpty()) {
                emptyHint(label)
            } else {
                "${findings.size} finding(s) · $label"
            }
            progressNote = null
        } catch (t: Throwable) {
            status = "Помилка: ${t.message}"
            progressNote = null
        } finally {
            busy = false
        }
    }
}

/**
 * Status text for a scan with no findings: the count line followed by hints on where to place
 * files.
 */
private fun emptyHint(label: String) =
    "0 finding(s) · $label\n" +
        "Немає PEM/OpenSSH/P12/CRT/.ovpn. Поклади в Download/Documents, " +
        "імпортуй «Файли» (можна кілька .ovpn), або «Папка». Termux ~/.ssh і Android Keystore звідси не видно."

/**
 * Draws one finding card and chooses which action buttons it offers.
 */
@Composable
private fun FindingRow(
    item: Finding,
    busy: Boolean,
    onDryRun: () -> Unit,
    onApply: () -> Unit,
    onChecklist: () -> Unit,
    onCsr: (Boolean) -> Unit,
) {
    // SSH actions need an RSA key that is not encrypted and carries the SSH playbook id; an
    // encrypted RSA key with that id gets no SSH buttons.
    val canSsh = item.algorithm.equals("rsa", ignoreCase = true) &&
        !item.encrypted &&
        item.playbookId == "ssh-rsa-to-ed25519"
    // TLS actions do not check the encrypted flag, only the algorithm and the TLS playbook id.
    val canTls = item.algorithm.equals("rsa", ignoreCase = true) &&
        item.playbookId == "tls-rsa-reissue-ecdsa"
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(item.location, style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace)
        // E.g. algorithm "rsa", key size 2048, format "pem", usage "ssh", no fingerprint gives
        // "RSA/2048 · pem · ssh · —".
        Text(
            buildString {
                append(item.algorithm.uppercase())
                item.keySize?.let { append("/$it") }
                append(" · ")
                append(item.format)
                append(" · ")
                append(item.usageGuess)
                if (item.encrypted) append(" · encrypted")
                append(" · ")
                append(item.fingerprint ?: "—")
            },
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // An empty recommendation list is shown as a dash.
        Text(
            "recommend: ${item.recommended.joinToString(", ").ifEmpty { "—" }}",
            style = MaterialTheme.typography.bodySmall,
        )
        // The first matching branch wins; a finding that is neither SSH- nor TLS-eligible and
        // whose usage is not "unknown" gets no action row or note.
        when {
            canSsh -> {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = onDryRun, enabled = !busy) { Text("Dry-run") }
                    TextButton(onClick = onApply, enabled = !busy) { Text("Apply") }
                }
            }
            canTls -> {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = onChecklist, enabled = !busy) { Text("Чеклист") }
                    TextButton(onClick = { onCsr(false) }, enabled = !busy) { Text("CSR") }
                    TextButton(onClick = { onCsr(true) }, enabled = !busy) { Text("CSR apply") }
                }
            }
            item.usageGuess == "unknown" -> {
                Text(
                    "Device/other auth — не TLS; міграція не застосовується.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Builds a plain-text reissue checklist for a TLS or PKCS#12 finding, shown in the detail panel.
 */
private fun tlsChecklist(item: Finding): String {
    // ecdsa-p256 is used when the finding carries no recommendation.
    val algs = item.recommended.joinToString(", ").ifEmpty { "ecdsa-p256" }
    // A format of "pkcs12" in any letter case switches the title and replacement wording to
    // PKCS#12.
    val p12 = item.format.equals("pkcs12", ignoreCase = true)
    return buildString {
        appendLine("CHECKLIST · ${if (p12) "PKCS#12" else "TLS"}")
        appendLine("Файл: ${item.location}")
        appendLine("Алгоритм: ${item.algorithm.uppercase()}${item.keySize?.let { "/$it" } ?: ""}")
        appendLine("Рекомендація: $algs")
        appendLine()
        appendLine("1. Backup цього файлу.")
        appendLine("2. Generate CSR (кнопка на картці) → відправ у CA.")
        appendLine("3. Поклади виданий cert поруч (*.ecdsa-p256.crt).")
        appendLine("4. Заміни ${if (p12) ".p12" else "key+cert"} і онови конфіг app/VPN.")
        appendLine("5. Перевір handshake; потім прибери RSA backup.")
    }
}

/**
 * Formats a CSR JSON result for the detail panel; every field is read leniently, so missing keys
 * give empty text instead of an error.
 */
internal fun formatCsrResult(json: String): String {
    val obj = JSONObject(json)
    // Absent step lists become empty arrays, so the loops below simply add nothing.
    val steps = obj.optJSONArray("steps") ?: JSONArray()
    val checks = obj.optJSONArray("next_checks") ?: JSONArray()
    return buildString {
        // A missing dry_run reads as false, so the result is labelled written and gets the closing
        // hint.
        append(if (obj.optBoolean("dry_run")) "CSR DRY-RUN" else "CSR WRITTEN")
        append(": ").append(obj.optString("source")).append('\n')
        append("CN ").append(obj.optString("cn")).append('\n')
        append("key ").append(obj.optString("private_key_path")).append('\n')
        append("csr ").append(obj.optString("csr_path")).append('\n')
        for (i in 0 until steps.length()) {
            // Here steps are plain strings, unlike the step objects runMigrate reads.
            append("- ").append(steps.getString(i)).append('\n')
        }
        append("next:\n")
        for (i in 0 until checks.length()) {
            append("* ").append(checks.getString(i)).append('\n')
        }
        if (!obj.optBoolean("dry_run")) {
            append('\n')
            append("Після CA поклади cert поруч із key і заміни старий RSA матеріал.\n")
        }
    }
}

// Returns the formatted report or an error message, never both.
internal suspend fun runMigrate(path: String, apply: Boolean, retireOld: Boolean): Pair<String?, String?> =
    try {
        // The migration call runs on the IO dispatcher and returns a JSON string parsed below.
        val json = withContext(Dispatchers.IO) { migrateSshJson(path, apply, retireOld) }
        val obj = JSONObject(json)
        // Steps and dry_run are required: if either is missing the JSON call throws and the error
        // half of the pair is returned.
        val steps = obj.getJSONArray("steps")
        val checks = obj.optJSONArray("next_checks") ?: JSONArray()
        val sb = StringBuilder()
        sb.append(if (obj.getBoolean("dry_run")) "DRY-RUN" else "APPLIED").append(": ")
            .append(obj.getString("source")).append('\n')
        for (i in 0 until steps.length()) {
            // Each step must be an object with action, path and detail strings, rendered as a
            // bullet and an indented detail line.
            val s = steps.getJSONObject(i)
            sb.append("- ").append(s.getString("action")).append(": ").append(s.getString("path")).append('\n')
                .append("  ").append(s.getString("detail")).append('\n')
        }
        // Missing fingerprints are printed as empty text after "new" and "old".
        sb.append("new ").append(obj.optString("new_fingerprint")).append('\n')
        sb.append("old ").append(obj.optString("old_fingerprint")).append('\n')
        sb.append("next:\n")
        for (i in 0 until checks.length()) {
            sb.append("* ").append(checks.getString(i)).append('\n')
        }
        sb.toString() to null
    } catch (t: Throwable) {
        // Any failure, including parse errors, becomes the error half of the pair, so callers
        // never see an exception.
        null to "Помилка migrate: ${t.message}"
    }

/**
 * Turns a scan report into findings; a missing items array or location makes the JSON call throw,
 * and the scan callers show that as an error status.
 */
internal fun parseFindings(reportJson: String): List<Finding> {
    val root = JSONObject(reportJson)
    val items = root.getJSONArray("items")
    val out = ArrayList<Finding>(items.length())
    for (i in 0 until items.length()) {
        val o = items.getJSONObject(i)
        // "algorithm" is either a plain string or an object keyed by the algorithm name.
        val algorithm = when (val alg = o.get("algorithm")) {
            is String -> alg
            is JSONObject -> alg.keys().asSequence().firstOrNull() ?: "other"
            else -> "other"
        }
        // recommended_algs is optional; when absent the finding has an empty recommendation list.
        val recommended = mutableListOf<String>()
        val arr = o.optJSONArray("recommended_algs")
        if (arr != null) {
            for (j in 0 until arr.length()) {
                recommended.add(arr.getString(j))
            }
        }
        // Arguments are positional: evidence_hash fills the fingerprint field, and isNull is also
        // true for absent keys, so missing key_size, evidence_hash, playbook_id or comment all
        // give null.
        out.add(
            Finding(
                o.getString("location"),
                algorithm,
                if (o.isNull("key_size")) null else o.getInt("key_size"),
                if (o.isNull("evidence_hash")) null else o.getString("evidence_hash"),
                recommended,
                o.optBoolean("encrypted", false),
                o.optString("format", ""),
                o.optString("usage_guess", "unknown"),
                if (o.isNull("playbook_id")) null else o.getString("playbook_id"),
                if (o.isNull("comment")) null else o.getString("comment"),
            ),
        )
    }
    return out
}
