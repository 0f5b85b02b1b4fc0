package uniffi.rma

import java.nio.ByteBuffer

/**
 * A string argument or result is its UTF-8 bytes in a RustBuffer of its own; inside another
 * buffer it is an i32 length, then the bytes.
 */
object FfiConverterString {
    // The buffer is freed here, whether or not decoding succeeds.
    fun lift(value: RustBuffer.ByValue): String {
        try {
            val bytes = ByteArray(value.len.toInt())
            value.asByteBuffer()?.get(bytes)
            return bytes.toString(Charsets.UTF_8)
        } finally {
            RustBuffer.free(value)
        }
    }

    fun lower(value: String): RustBuffer.ByValue {
        val bytes = value.toByteArray(Charsets.UTF_8)
        return lowerIntoRustBuffer(bytes.size.toULong()) { it.put(bytes) }
    }

    internal fun allocationSize(value: String): ULong = 4UL + value.toByteArray(Charsets.UTF_8).size.toULong()

    internal fun write(value: String, buf: ByteBuffer) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        buf.putInt(bytes.size)
        buf.put(bytes)
    }
}

/**
 * Allocates a native buffer of exactly size bytes and fills it through a big-endian view. On a
 * failure the buffer is freed before the exception goes on.
 */
internal inline fun lowerIntoRustBuffer(size: ULong, write: (ByteBuffer) -> Unit): RustBuffer.ByValue {
    val rbuf = RustBuffer.alloc(size)
    try {
        rbuf.asByteBuffer()?.let(write)
        return rbuf
    } catch (e: Throwable) {
        RustBuffer.free(rbuf)
        throw e
    }
}
