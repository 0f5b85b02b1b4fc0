/*
 * JNA struct pairing a Long handle with the callback that frees it. The no-argument constructor
 * defaults to zero and null. UniffiByValue passes the struct by value, and uniffiSetValue copies
 * both fields from another instance.
 */
package uniffi.rma

import com.sun.jna.Structure

@Structure.FieldOrder("handle", "free")
open class UniffiForeignFuture: Structure {
    @JvmField var handle: Long = 0
    @JvmField var free: UniffiForeignFutureFree? = null
    constructor(): this(0, null)
    constructor(handle: Long, free: UniffiForeignFutureFree?): super() {
        this.handle = handle
        this.free = free
    }
    
    class UniffiByValue(
        handle: Long = 0,
        free: UniffiForeignFutureFree? = null,
    ): UniffiForeignFuture(handle, free), Structure.ByValue

internal fun uniffiSetValue(other: UniffiForeignFuture) {
        handle = other.handle
        free = other.free
    }


}
