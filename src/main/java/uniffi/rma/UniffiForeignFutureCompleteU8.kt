/*
 * JNA callback taking callbackData and a by-value U8 result struct.
 */
package uniffi.rma

import com.sun.jna.Callback

/**
 * @suppress
 */
internal interface UniffiForeignFutureCompleteU8 : Callback {
    fun callback(callbackData: Long, result: UniffiForeignFutureStructU8.UniffiByValue): Unit
}
