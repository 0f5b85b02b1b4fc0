/*
 * JNA callback that native code can invoke with a Long handle.
 */
package uniffi.rma

import com.sun.jna.Callback

/**
 * @suppress
 */
interface UniffiCallbackInterfaceFree : Callback {
    fun callback(handle: Long): Unit
}
