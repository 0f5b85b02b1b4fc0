package uniffi.rma

/**
 * An optional string is an i8 tag, 0 for null and 1 for a value, then the string itself.
 */
object FfiConverterOptionalString {
    fun lower(value: String?): RustBuffer.ByValue {
        if (value == null) {
            return lowerIntoRustBuffer(1UL) { it.put(0.toByte()) }
        }
        return lowerIntoRustBuffer(1UL + FfiConverterString.allocationSize(value)) {
            it.put(1.toByte())
            FfiConverterString.write(value, it)
        }
    }
}
