/*
 * JNA callback stored in UniffiForeignFuture.free and invoked with a Long handle.
 */
package uniffi.rma

import com.sun.jna.Callback

/**
 * @suppress
 */
interface UniffiForeignFutureFree : Callback {
    fun callback(handle: Long): Unit
}
