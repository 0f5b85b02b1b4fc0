/*
 * JNA mirror of a native byte buffer with capacity, length and data pointer. asByteBuffer gives a
 * big-endian view of the filled bytes. The companion allocates and frees buffers through native
 * calls wrapped in uniffiRustCall, and create builds a by-value struct from raw fields.
 */
package uniffi.rma

import com.sun.jna.Pointer
import com.sun.jna.Structure

import java.nio.ByteOrder

/**
 * JNA lays the fields out in this order, which must match the native struct.
 */
@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
    @JvmField var capacity: Long = 0
    @JvmField var len: Long = 0
    @JvmField var data: Pointer? = null

    @Suppress("TooGenericExceptionThrown")
    fun asByteBuffer() =
        this.data?.getByteBuffer(0, this.len)?.also {
            it.order(ByteOrder.BIG_ENDIAN)
        }

/**
 * The equivalent of the `*mut RustBuffer` type.
 *
 * @suppress
 */
    class ByReference: RustBuffer(), Structure.ByReference

    /**
 * A RustBuffer passed by value.
 *
 * @suppress
 */
    class ByValue: RustBuffer(), Structure.ByValue

/**
 * Copies all three fields, so both structs then refer to the same native memory.
 */
internal fun setValue(other: RustBuffer) {
        capacity = other.capacity
        len = other.len
        data = other.data
    }

companion object {
        internal fun alloc(size: ULong = 0UL) = uniffiRustCall() { status ->
            // Note: need to convert the size to a `Long` value to make this work with JVM.
            UniffiLib.INSTANCE.ffi_rma_ffi_rustbuffer_alloc(size.toLong(), status).also {
                    // A null data pointer becomes an exception naming the requested size, so alloc
                    // never returns a buffer without data.
                    it.data?: throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=${size})")
            }
        }

internal fun create(capacity: ULong, len: ULong, data: Pointer?): RustBuffer.ByValue {
            val buf = RustBuffer.ByValue()
            buf.capacity = capacity.toLong()
            buf.len = len.toLong()
            buf.data = data
            return buf
        }

internal fun free(buf: RustBuffer.ByValue) = uniffiRustCall() { status ->
            UniffiLib.INSTANCE.ffi_rma_ffi_rustbuffer_free(buf, status)
        }
    }


}
