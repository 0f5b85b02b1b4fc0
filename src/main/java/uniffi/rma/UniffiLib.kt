/*
 * Declares the rma native entry points for JNA, which binds each interface method to the native
 * symbol with the same name. The lazily built INSTANCE loads the library and runs two load-time
 * checks before any caller can reach it. Calls that can fail take a UniffiRustCallStatus, which
 * JNA passes as a pointer so the native side can write into it. Parameters such as path and
 * comment travel as RustBuffer values. The future functions come in groups of four per result
 * type, all keyed by one Long handle.
 */
package uniffi.rma

import com.sun.jna.Library
import com.sun.jna.Pointer

// A JNA Library to expose the extern-C FFI definitions.
// This is an implementation detail which will be called internally by the public API.

internal interface UniffiLib : Library {
    companion object {
        /**
         * Kotlin's default lazy is synchronized, so loading and checking run once across threads.
         * If the initializer throws, nothing is cached and the next access tries again.
         */
        internal val INSTANCE: UniffiLib by lazy {
            val lib = loadIndirect<UniffiLib>(componentName = "rma")
            
            // Both checks run before lib is returned, so a check that throws leaves INSTANCE unset
            // and nothing can call through it.
            uniffiCheckContractApiVersion(lib)
            uniffiCheckApiChecksums(lib)
            lib
        }
        
    }
    
    /**
     * Each of these functions returns its result as a RustBuffer by value and reports its outcome
     * through uniffi_out_err. That is a plain Structure, not ByValue, so the native side fills in
     * its code and error_buf in place.
     */
    fun uniffi_rma_ffi_fn_func_android_quick_roots_json(`storageRoot`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_rma_ffi_fn_func_generate_ed25519_json(`comment`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Byte parameters such as apply and retireOld cross the boundary as single signed bytes, in
     * the positional order the native signature expects.
     */
    fun uniffi_rma_ffi_fn_func_generate_tls_csr_json(`path`: RustBuffer.ByValue,`cn`: RustBuffer.ByValue,`apply`: Byte,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_rma_ffi_fn_func_migrate_ssh_json(`path`: RustBuffer.ByValue,`apply`: Byte,`retireOld`: Byte,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_rma_ffi_fn_func_scan_ssh_json(`path`: RustBuffer.ByValue,`rsaOnly`: Byte,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_rma_ffi_fn_func_scan_ssh_json_with_password(`path`: RustBuffer.ByValue,`rsaOnly`: Byte,`p12Password`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Takes more parameters than any other function here: a paths buffer, the rsaOnly byte, a
     * password buffer and an Int maxDepth, in that order.
     */
    fun uniffi_rma_ffi_fn_func_scan_ssh_paths_json(`paths`: RustBuffer.ByValue,`rsaOnly`: Byte,`p12Password`: RustBuffer.ByValue,`maxDepth`: Int,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * These four functions manage RustBuffer memory on the native side, and each reports its
     * outcome through its own status struct.
     */
    fun ffi_rma_ffi_rustbuffer_alloc(`size`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun ffi_rma_ffi_rustbuffer_from_bytes(`bytes`: ForeignBytes.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Declared as Unit, so the status struct is the only way free can report a problem.
     */
    fun ffi_rma_ffi_rustbuffer_free(`buf`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    /**
     * buf is passed by value, so the native side cannot change the caller's struct; the buffer to
     * use afterwards is the one returned.
     */
    fun ffi_rma_ffi_rustbuffer_reserve(`buf`: RustBuffer.ByValue,`additional`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Every result type repeats this shape. Poll registers callback together with a Long
     * callbackData. Cancel and free take only the handle. Complete alone takes a status struct and
     * returns the typed value.
     */
    fun ffi_rma_ffi_rust_future_poll_u8(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_rma_ffi_rust_future_cancel_u8(`handle`: Long,
    ): Unit
    fun ffi_rma_ffi_rust_future_free_u8(`handle`: Long,
    ): Unit
    /**
     * Both u8 and i8 return Byte because JVM integers are signed, so an unsigned value above 127
     * arrives negative; for example 200 as u8 reads as -56.
     */
    fun ffi_rma_ffi_rust_future_complete_u8(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
    fun ffi_rma_ffi_rust_future_poll_i8(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_rma_ffi_rust_future_cancel_i8(`handle`: Long,
    ): Unit
    fun ffi_rma_ffi_rust_future_free_i8(`handle`: Long,
    ): Unit
    fun ffi_rma_ffi_rust_future_complete_i8(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
    fun ffi_rma_ffi_rust_future_poll_u16(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_rma_ffi_rust_future_cancel_u16(`handle`: Long,
    ): Unit
    fun ffi_rma_ffi_rust_future_free_u16(`handle`: Long,
    ): Unit
    fun ffi_rma_ffi_rust_future_complete_u16(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Short
    fun ffi_rma_ffi_rust_future_poll_i16(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_rma_ffi_rust_future_cancel_i16(`handle`: Long,
    ): Unit
    fun ffi_rma_ffi_rust_future_free_i16(`handle`: Long,
    ): Unit
    fun ffi_rma_ffi_rust_future_complete_i16(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Short
    fun ffi_rma_ffi_rust_future_poll_u32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_rma_ffi_rust_future_cancel_u32(`handle`: Long,
    ): Unit
    fun ffi_rma_ffi_rust_future_free_u32(`handle`: Long,
    ): Unit
    /**
     * The same applies here: a u32 result above 2147483647 comes back negative in the Int.
     */
    fun ffi_rma_ffi_rust_future_complete_u32(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Int
    fun ffi_rma_ffi_rust_future_poll_i32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_rma_ffi_rust_future_cancel_i32(`handle`: Long,
    ): Unit
    fun ffi_rma_ffi_rust_future_free_i32(`handle`: Long,
    ): Unit
    fun ffi_rma_ffi_rust_future_complete_i32(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Int
    fun ffi_rma_ffi_rust_future_poll_u64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_rma_ffi_rust_future_cancel_u64(`handle`: Long,
    ): Unit
    fun ffi_rma_ffi_rust_future_free_u64(`handle`: Long,
    ): Unit
    fun ffi_rma_ffi_rust_future_complete_u64(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Long
    fun ffi_rma_ffi_rust_future_poll_i64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_rma_ffi_rust_future_cancel_i64(`handle`: Long,
    ): Unit
    fun ffi_rma_ffi_rust_future_free_i64(`handle`: Long,
    ): Unit
    fun ffi_rma_ffi_rust_future_complete_i64(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Long
    fun ffi_rma_ffi_rust_future_poll_f32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_rma_ffi_rust_future_cancel_f32(`handle`: Long,
    ): Unit
    fun ffi_rma_ffi_rust_future_free_f32(`handle`: Long,
    ): Unit
    fun ffi_rma_ffi_rust_future_complete_f32(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Float
    fun ffi_rma_ffi_rust_future_poll_f64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_rma_ffi_rust_future_cancel_f64(`handle`: Long,
    ): Unit
    fun ffi_rma_ffi_rust_future_free_f64(`handle`: Long,
    ): Unit
    fun ffi_rma_ffi_rust_future_complete_f64(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Double
    fun ffi_rma_ffi_rust_future_poll_pointer(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_rma_ffi_rust_future_cancel_pointer(`handle`: Long,
    ): Unit
    fun ffi_rma_ffi_rust_future_free_pointer(`handle`: Long,
    ): Unit
    /**
     * Returns Pointer?, so a null native pointer arrives as Kotlin null rather than as a Pointer
     * object.
     */
    fun ffi_rma_ffi_rust_future_complete_pointer(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer?
    fun ffi_rma_ffi_rust_future_poll_rust_buffer(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_rma_ffi_rust_future_cancel_rust_buffer(`handle`: Long,
    ): Unit
    fun ffi_rma_ffi_rust_future_free_rust_buffer(`handle`: Long,
    ): Unit
    fun ffi_rma_ffi_rust_future_complete_rust_buffer(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun ffi_rma_ffi_rust_future_poll_void(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_rma_ffi_rust_future_cancel_void(`handle`: Long,
    ): Unit
    fun ffi_rma_ffi_rust_future_free_void(`handle`: Long,
    ): Unit
    /**
     * Returns Unit, so for void futures the status struct is the only thing complete produces.
     */
    fun ffi_rma_ffi_rust_future_complete_void(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    /**
     * These functions take no arguments and no status struct. There is one Short checksum function
     * for each of the seven uniffi_rma_ffi_fn_func_ functions above.
     */
    fun ffi_rma_ffi_uniffi_contract_version(
    ): Int
    fun uniffi_rma_ffi_checksum_func_android_quick_roots_json(
    ): Short
    fun uniffi_rma_ffi_checksum_func_generate_ed25519_json(
    ): Short
    fun uniffi_rma_ffi_checksum_func_generate_tls_csr_json(
    ): Short
    fun uniffi_rma_ffi_checksum_func_migrate_ssh_json(
    ): Short
    fun uniffi_rma_ffi_checksum_func_scan_ssh_json(
    ): Short
    fun uniffi_rma_ffi_checksum_func_scan_ssh_json_with_password(
    ): Short
    fun uniffi_rma_ffi_checksum_func_scan_ssh_paths_json(
    ): Short
    
}
