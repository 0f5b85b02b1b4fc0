/*
 * JNA callback taking callbackData and a by-value I32 result struct.
 */
package uniffi.rma

import com.sun.jna.Callback

/**
 * @suppress
 */
internal interface UniffiForeignFutureCompleteI32 : Callback {
    fun callback(callbackData: Long, result: UniffiForeignFutureStructI32.UniffiByValue): Unit
}
