/*
 * JNA callback taking callbackData and a by-value RustBuffer result struct.
 */
package uniffi.rma

import com.sun.jna.Callback

/**
 * @suppress
 */
internal interface UniffiForeignFutureCompleteRustBuffer : Callback {
    fun callback(callbackData: Long, result: UniffiForeignFutureStructRustBuffer.UniffiByValue): Unit
}
