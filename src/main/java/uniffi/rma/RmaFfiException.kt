package uniffi.rma

/**
 * The library's declared error. Its error buffer holds the readable message as UTF-8, like a
 * string result.
 */
class RmaFfiException(message: String) : kotlin.Exception(message) {
    internal companion object ErrorHandler : UniffiRustCallStatusErrorHandler<RmaFfiException> {
        override fun lift(error_buf: RustBuffer.ByValue): RmaFfiException =
            RmaFfiException(FfiConverterString.lift(error_buf))
    }
}
