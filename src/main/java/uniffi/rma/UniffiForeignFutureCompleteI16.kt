/*
 * JNA callback taking callbackData and a by-value I16 result struct.
 */
package uniffi.rma

import com.sun.jna.Callback

/**
 * @suppress
 */
internal interface UniffiForeignFutureCompleteI16 : Callback {
    fun callback(callbackData: Long, result: UniffiForeignFutureStructI16.UniffiByValue): Unit
}
