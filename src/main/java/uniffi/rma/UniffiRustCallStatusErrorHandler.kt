/*
 * Contract for turning a failed call's error buffer into an error value.
 */
package uniffi.rma

internal interface UniffiRustCallStatusErrorHandler<E> {
     fun lift(error_buf: RustBuffer.ByValue): E;

    
}
