package uniffi.rma

/**
 * A failure of the bindings or a Rust panic, as opposed to an error the library declares.
 */
class InternalException(message: String) : kotlin.Exception(message)
