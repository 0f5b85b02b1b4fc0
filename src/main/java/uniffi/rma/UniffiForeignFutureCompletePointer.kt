/*
 * JNA callback taking callbackData and a by-value Pointer result struct.
 */
package uniffi.rma

import com.sun.jna.Callback

/**
 * @suppress
 */
internal interface UniffiForeignFutureCompletePointer : Callback {
    fun callback(callbackData: Long, result: UniffiForeignFutureStructPointer.UniffiByValue): Unit
}
