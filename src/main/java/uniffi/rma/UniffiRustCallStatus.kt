/*
 * Mirrors the native call status that FFI calls fill in: a one-byte code plus an error buffer,
 * laid out in declared field order. The predicates compare code with named constants, and create
 * builds a by-value status from the given parts.
 */
package uniffi.rma

import com.sun.jna.Structure

@Structure.FieldOrder("code", "error_buf")
internal open class UniffiRustCallStatus : Structure() {
    @JvmField var code: Byte = 0
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    class ByValue: UniffiRustCallStatus(), Structure.ByValue

    val isSuccess: Boolean
    get() = code == UNIFFI_CALL_SUCCESS

    val isError: Boolean
    get() = code == UNIFFI_CALL_ERROR

    val isPanic: Boolean
    get() = code == UNIFFI_CALL_UNEXPECTED_ERROR

    companion object {
        fun create(code: Byte, errorBuf: RustBuffer.ByValue): UniffiRustCallStatus.ByValue {
            val callStatus = UniffiRustCallStatus.ByValue()
            callStatus.code = code
            callStatus.error_buf = errorBuf
            return callStatus
        }
    }
}
