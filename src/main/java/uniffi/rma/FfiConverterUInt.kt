package uniffi.rma

/**
 * A u32 crosses as the JVM's Int with the same bits, so values above Int.MAX_VALUE read as
 * negative on this side only.
 */
object FfiConverterUInt {
    fun lower(value: UInt): Int = value.toInt()
}
