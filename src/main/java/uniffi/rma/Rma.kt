/*
 * Kotlin wrappers around a native library loaded through JNA, one public function per native
 * function. Each wrapper lowers its Kotlin arguments into FFI values and calls the matching symbol
 * on UniffiLib.INSTANCE with a fresh call-status struct. After the call, uniffiCheckCallStatus
 * turns any non-success status into a thrown exception, and only then is the returned buffer
 * lifted to a String. The trait-interface helpers work in the other direction: they catch Kotlin
 * exceptions and record them in a status for the native side. findLibraryName, loadIndirect and
 * the two check functions choose the library and verify that it matches these bindings.
 */
package uniffi.rma

import com.sun.jna.Library
import com.sun.jna.Native

/**
 * Codes held in a call status; the trait-interface helpers below write 1 for a declared error and
 * 2 for anything else thrown.
 */
const val UNIFFI_CALL_SUCCESS = 0.toByte()
const val UNIFFI_CALL_ERROR = 1.toByte()
const val UNIFFI_CALL_UNEXPECTED_ERROR = 2.toByte()

// Runs a Rust call and checks its status with the given error handler.
internal inline fun <U, E: Exception> uniffiRustCallWithError(errorHandler: UniffiRustCallStatusErrorHandler<E>, callback: (UniffiRustCallStatus) -> U): U {
    // The status must exist before the call so native code can fill it in, and it is checked only
    // after the callback returns; on any failure the return value is dropped and an exception
    // propagates instead.
    val status = UniffiRustCallStatus()
    val return_value = callback(status)
    uniffiCheckCallStatus(errorHandler, status)
    return return_value
}

/**
 * Picks exactly one outcome: success returns normally, a declared error is lifted by the given
 * handler and thrown, a panic becomes InternalException, and any other code also becomes
 * InternalException naming the code, e.g. code 7 gives "Unknown rust call status: 7".
 */
internal fun <E: Exception> uniffiCheckCallStatus(errorHandler: UniffiRustCallStatusErrorHandler<E>, status: UniffiRustCallStatus) {
    if (status.isSuccess) {
        return
    } else if (status.isError) {
        throw errorHandler.lift(status.error_buf)
    } else if (status.isPanic) {
        // A panic carries its message in error_buf; an empty buffer means there is none.
        if (status.error_buf.len > 0L) {
            throw InternalException(FfiConverterString.lift(status.error_buf))
        } else {
            throw InternalException("Rust panic")
        }
    } else {
        throw InternalException("Unknown rust call status: ${status.code}")
    }
}

// Runs a Rust call that has no error type of its own.
internal inline fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U {
    // Delegates to the typed variant, so panics and unknown codes are handled exactly as in calls
    // that have an error type.
    return uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler, callback)
}

/**
 * Runs a Kotlin implementation on behalf of native code and passes the result to writeReturn. An
 * Exception from either step is stored as code 2 with its toString() text. On success the status
 * is left untouched, so whatever code the caller set beforehand stands.
 */
internal inline fun <T> uniffiTraitInterfaceCall(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
) {
    try {
        writeReturn(makeCall())
    } catch (e: Exception) {
        callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
        callStatus.error_buf = FfiConverterString.lower(e.toString())
    }
}

/**
 * Like uniffiTraitInterfaceCall, but the reified E allows a runtime type check. Only Exception
 * subclasses are caught, so E is matched among those, and a match is lowered with lowerError under
 * code 1.
 */
internal inline fun <T, reified E: Throwable> uniffiTraitInterfaceCallWithError(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
    lowerError: (E) -> RustBuffer.ByValue,
) {
    try {
        writeReturn(makeCall())
    } catch (e: Exception) {
        // Errors of the declared type are passed back as such, anything else as unexpected.
        if (e is E) {
            callStatus.code = UNIFFI_CALL_ERROR
            callStatus.error_buf = lowerError(e)
        } else {
            callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
            callStatus.error_buf = FfiConverterString.lower(e.toString())
        }
    }
}

// The library name can be overridden through a system property.
@Synchronized
internal fun findLibraryName(componentName: String): String {
    // For componentName "rma" the property looked up is "uniffi.component.rma.libraryOverride"; a
    // set value wins outright.
    val libOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
    if (libOverride != null) {
        return libOverride
    }
    // The fallback name does not depend on componentName.
    return "rma_ffi"
}

internal inline fun <reified Lib : Library> loadIndirect(componentName: String): Lib {
    // JNA resolves the library by name and maps its symbols onto the Lib interface.
    return Native.load<Lib>(findLibraryName(componentName), Lib::class.java)
}

internal fun uniffiCheckContractApiVersion(lib: UniffiLib) {
    // The bindings expect this fixed version, and the loaded library reports its own; any
    // difference throws.
    val bindings_contract_version = 26
    val scaffolding_contract_version = lib.ffi_rma_ffi_uniffi_contract_version()
    if (bindings_contract_version != scaffolding_contract_version) {
        throw RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project")
    }
}

internal fun uniffiCheckApiChecksums(lib: UniffiLib) {
    // Each native function reports a 16-bit checksum that is compared with a constant fixed here.
    // The first mismatch throws, so later ones are not reached. Negative literals keep each value
    // inside the Short range.
    if (lib.uniffi_rma_ffi_checksum_func_android_quick_roots_json() != 8527.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_rma_ffi_checksum_func_generate_ed25519_json() != 31397.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_rma_ffi_checksum_func_generate_tls_csr_json() != (-4993).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_rma_ffi_checksum_func_migrate_ssh_json() != (-22073).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_rma_ffi_checksum_func_scan_ssh_json() != (-24136).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_rma_ffi_checksum_func_scan_ssh_json_with_password() != (-19602).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_rma_ffi_checksum_func_scan_ssh_paths_json() != 24423.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
}

/**
 * The block's result or exception always wins: destroy runs in finally, and anything it throws is
 * discarded. On a null receiver the block still runs and nothing is destroyed.
 */
inline fun <T : Disposable?, R> T.use(block: (T) -> R): R {
    return try {
        block(this)
    } finally {
        try {
            // N.B. our implementation is on the nullable type `Disposable?`.
            this?.destroy()
        } catch (e: Throwable) {
            // swallow
        }
    }
}

@Throws(RmaFfiException::class)
fun androidQuickRootsJson(storageRoot: String): String {
    return FfiConverterString.lift(
    uniffiRustCallWithError(RmaFfiException.ErrorHandler) { _status ->
        UniffiLib.INSTANCE.uniffi_rma_ffi_fn_func_android_quick_roots_json(FfiConverterString.lower(storageRoot),_status)
})
}

@Throws(RmaFfiException::class)
fun generateEd25519Json(comment: String): String {
    return FfiConverterString.lift(
    uniffiRustCallWithError(RmaFfiException.ErrorHandler) { _status ->
        UniffiLib.INSTANCE.uniffi_rma_ffi_fn_func_generate_ed25519_json(FfiConverterString.lower(comment),_status)
})
}

@Throws(RmaFfiException::class)
fun generateTlsCsrJson(path: String, cn: String, apply: Boolean): String {
    return FfiConverterString.lift(
    uniffiRustCallWithError(RmaFfiException.ErrorHandler) { _status ->
        UniffiLib.INSTANCE.uniffi_rma_ffi_fn_func_generate_tls_csr_json(FfiConverterString.lower(path),FfiConverterString.lower(cn),FfiConverterBoolean.lower(apply),_status)
})
}

@Throws(RmaFfiException::class)
fun migrateSshJson(path: String, apply: Boolean, retireOld: Boolean): String {
    return FfiConverterString.lift(
    uniffiRustCallWithError(RmaFfiException.ErrorHandler) { _status ->
        UniffiLib.INSTANCE.uniffi_rma_ffi_fn_func_migrate_ssh_json(FfiConverterString.lower(path),FfiConverterBoolean.lower(apply),FfiConverterBoolean.lower(retireOld),_status)
})
}

@Throws(RmaFfiException::class)
fun scanSshJson(path: String, rsaOnly: Boolean): String {
    return FfiConverterString.lift(
    uniffiRustCallWithError(RmaFfiException.ErrorHandler) { _status ->
        UniffiLib.INSTANCE.uniffi_rma_ffi_fn_func_scan_ssh_json(FfiConverterString.lower(path),FfiConverterBoolean.lower(rsaOnly),_status)
})
}

@Throws(RmaFfiException::class)
fun scanSshJsonWithPassword(path: String, rsaOnly: Boolean, p12Password: String?): String {
    // p12Password may be null, and FfiConverterOptionalString carries that absence across the
    // boundary.
    return FfiConverterString.lift(
    uniffiRustCallWithError(RmaFfiException.ErrorHandler) { _status ->
        UniffiLib.INSTANCE.uniffi_rma_ffi_fn_func_scan_ssh_json_with_password(FfiConverterString.lower(path),FfiConverterBoolean.lower(rsaOnly),FfiConverterOptionalString.lower(p12Password),_status)
})
}

@Throws(RmaFfiException::class)
fun scanSshPathsJson(paths: List<String>, rsaOnly: Boolean, p12Password: String?, maxDepth: UInt): String {
    // The list and the unsigned maxDepth each go through their own converter before the call.
    return FfiConverterString.lift(
    uniffiRustCallWithError(RmaFfiException.ErrorHandler) { _status ->
        UniffiLib.INSTANCE.uniffi_rma_ffi_fn_func_scan_ssh_paths_json(FfiConverterSequenceString.lower(paths),FfiConverterBoolean.lower(rsaOnly),FfiConverterOptionalString.lower(p12Password),FfiConverterUInt.lower(maxDepth),_status)
})
}
