/*
 * JNA callback that native code invokes with a Long data and a Byte result.
 */
package uniffi.rma

import com.sun.jna.Callback

internal interface UniffiRustFutureContinuationCallback: Callback {
    fun callback(`data`: Long,`pollResult`: Byte,
    ): Unit
}
