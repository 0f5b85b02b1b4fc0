/*
 * JNA callback taking callbackData and a by-value I64 result struct.
 */
package uniffi.rma

import com.sun.jna.Callback

/**
 * @suppress
 */
internal interface UniffiForeignFutureCompleteI64 : Callback {
    fun callback(callbackData: Long, result: UniffiForeignFutureStructI64.UniffiByValue): Unit
}
