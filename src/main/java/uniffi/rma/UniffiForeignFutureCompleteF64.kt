/*
 * JNA callback taking callbackData and a by-value F64 result struct.
 */
package uniffi.rma

import com.sun.jna.Callback

/**
 * @suppress
 */
internal interface UniffiForeignFutureCompleteF64 : Callback {
    fun callback(callbackData: Long, result: UniffiForeignFutureStructF64.UniffiByValue): Unit
}
