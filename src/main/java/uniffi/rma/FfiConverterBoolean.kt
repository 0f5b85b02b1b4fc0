package uniffi.rma

/**
 * A boolean crosses as a byte: 1 for true, 0 for false.
 */
object FfiConverterBoolean {
    fun lower(value: Boolean): Byte = if (value) 1.toByte() else 0.toByte()
}
