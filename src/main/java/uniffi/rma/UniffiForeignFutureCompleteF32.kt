/*
 * JNA callback taking callbackData and a by-value F32 result struct.
 */
package uniffi.rma

import com.sun.jna.Callback

/**
 * @suppress
 */
internal interface UniffiForeignFutureCompleteF32 : Callback {
    fun callback(callbackData: Long, result: UniffiForeignFutureStructF32.UniffiByValue): Unit
}
