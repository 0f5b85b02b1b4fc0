package uniffi.rma

/**
 * A list of strings is an i32 count, then each string in order.
 */
object FfiConverterSequenceString {
    fun lower(value: List<String>): RustBuffer.ByValue {
        val size = value.fold(4UL) { sum, item -> sum + FfiConverterString.allocationSize(item) }
        return lowerIntoRustBuffer(size) { buf ->
            buf.putInt(value.size)
            value.forEach { FfiConverterString.write(it, buf) }
        }
    }
}
