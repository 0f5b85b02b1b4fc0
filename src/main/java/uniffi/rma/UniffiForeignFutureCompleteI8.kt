/*
 * JNA callback taking callbackData and a by-value I8 result struct.
 */
package uniffi.rma

import com.sun.jna.Callback

/**
 * @suppress
 */
internal interface UniffiForeignFutureCompleteI8 : Callback {
    fun callback(callbackData: Long, result: UniffiForeignFutureStructI8.UniffiByValue): Unit
}
