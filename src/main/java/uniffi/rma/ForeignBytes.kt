package uniffi.rma

import com.sun.jna.Pointer
import com.sun.jna.Structure

/**
 * Bytes owned by the JVM side, lent to the native side for the length of one call. This field
 * order must match the native struct layout.
 */
@Structure.FieldOrder("len", "data")
open class ForeignBytes : Structure() {
    @JvmField var len: Int = 0
    @JvmField var data: Pointer? = null

    class ByValue : ForeignBytes(), Structure.ByValue
}
