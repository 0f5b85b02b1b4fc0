/*
 * JNA callback taking callbackData and a by-value U16 result struct.
 */
package uniffi.rma

import com.sun.jna.Callback

/**
 * @suppress
 */
internal interface UniffiForeignFutureCompleteU16 : Callback {
    fun callback(callbackData: Long, result: UniffiForeignFutureStructU16.UniffiByValue): Unit
}
