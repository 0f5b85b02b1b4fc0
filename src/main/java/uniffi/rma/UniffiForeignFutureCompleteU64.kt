/*
 * JNA callback taking callbackData and a by-value U64 result struct.
 */
package uniffi.rma

import com.sun.jna.Callback

/**
 * @suppress
 */
internal interface UniffiForeignFutureCompleteU64 : Callback {
    fun callback(callbackData: Long, result: UniffiForeignFutureStructU64.UniffiByValue): Unit
}
