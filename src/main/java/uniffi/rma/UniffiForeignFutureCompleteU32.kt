/*
 * JNA callback taking callbackData and a by-value U32 result struct.
 */
package uniffi.rma

import com.sun.jna.Callback

/**
 * @suppress
 */
internal interface UniffiForeignFutureCompleteU32 : Callback {
    fun callback(callbackData: Long, result: UniffiForeignFutureStructU32.UniffiByValue): Unit
}
