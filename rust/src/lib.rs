//! rma_ffi: the app's native core. It finds keys and certificates and migrates them; each exported
//! function answers with a JSON string through the UniFFI-style ABI that the JNA bindings in
//! src/main/java/uniffi/rma expect (RustBuffer by value, RustCallStatus by pointer).

mod migrate;
mod scan;
mod ssh;
#[cfg(test)]
mod tests;

use std::panic::{catch_unwind, AssertUnwindSafe};
use std::ptr;

/// A declared error: its message reaches Kotlin as RmaFfiException.
#[derive(Debug)]
pub struct Error(pub String);

pub type Result<T> = std::result::Result<T, Error>;

impl<E: std::fmt::Display> From<E> for Error {
    fn from(e: E) -> Self {
        Error(e.to_string())
    }
}

pub fn fail<T>(message: impl Into<String>) -> Result<T> {
    Err(Error(message.into()))
}

/// Bytes owned by this library, lent to the JVM side until it hands them back to be freed.
#[repr(C)]
pub struct RustBuffer {
    capacity: u64,
    len: u64,
    data: *mut u8,
}

impl RustBuffer {
    fn from_vec(v: Vec<u8>) -> Self {
        let mut v = std::mem::ManuallyDrop::new(v);
        RustBuffer { capacity: v.capacity() as u64, len: v.len() as u64, data: v.as_mut_ptr() }
    }

    fn into_vec(self) -> Vec<u8> {
        if self.data.is_null() {
            return Vec::new();
        }
        unsafe { Vec::from_raw_parts(self.data, self.len as usize, self.capacity as usize) }
    }
}

/// Bytes owned by the JVM side, valid for one call.
#[repr(C)]
pub struct ForeignBytes {
    len: i32,
    data: *const u8,
}

/// Code 0 success, 1 a declared error, 2 a panic; error_buf holds the message as UTF-8.
#[repr(C)]
pub struct RustCallStatus {
    code: i8,
    error_buf: RustBuffer,
}

fn call(status: &mut RustCallStatus, f: impl FnOnce() -> Result<Vec<u8>>) -> RustBuffer {
    let (code, message) = match catch_unwind(AssertUnwindSafe(f)) {
        Ok(Ok(bytes)) => return RustBuffer::from_vec(bytes),
        Ok(Err(Error(message))) => (1, message),
        Err(payload) => {
            let message = match payload.downcast_ref::<&str>() {
                Some(s) => s.to_string(),
                None => payload.downcast_ref::<String>().cloned().unwrap_or_default(),
            };
            (2, message)
        }
    };
    status.code = code;
    status.error_buf = RustBuffer::from_vec(message.into_bytes());
    RustBuffer { capacity: 0, len: 0, data: ptr::null_mut() }
}

fn json_call(status: &mut RustCallStatus, f: impl FnOnce() -> Result<String>) -> RustBuffer {
    call(status, || f().map(String::into_bytes))
}

/// A string argument: its UTF-8 bytes in a buffer of its own.
fn lift_string(buf: RustBuffer) -> Result<String> {
    String::from_utf8(buf.into_vec()).or_else(|_| fail("argument is not UTF-8"))
}

fn lift_string_in(r: &mut ssh::Reader) -> Result<String> {
    String::from_utf8(r.string()?.to_vec()).or_else(|_| fail("argument is not UTF-8"))
}

/// An optional string: an i8 tag, 0 or 1, then an i32 length and the bytes.
fn lift_optional_string(buf: RustBuffer) -> Result<Option<String>> {
    let data = buf.into_vec();
    let mut r = ssh::Reader::new(&data);
    match r.u8()? {
        0 => Ok(None),
        _ => Ok(Some(lift_string_in(&mut r)?)),
    }
}

/// A list of strings: an i32 count, then each string.
fn lift_sequence_string(buf: RustBuffer) -> Result<Vec<String>> {
    let data = buf.into_vec();
    let mut r = ssh::Reader::new(&data);
    (0..r.u32()?).map(|_| lift_string_in(&mut r)).collect()
}

#[no_mangle]
pub extern "C" fn ffi_rma_ffi_uniffi_contract_version() -> u32 {
    26
}

#[no_mangle]
pub extern "C" fn ffi_rma_ffi_rustbuffer_alloc(size: u64, status: &mut RustCallStatus) -> RustBuffer {
    call(status, || Ok(vec![0; size as usize]))
}

#[no_mangle]
pub extern "C" fn ffi_rma_ffi_rustbuffer_from_bytes(bytes: ForeignBytes, status: &mut RustCallStatus) -> RustBuffer {
    call(status, || {
        if bytes.data.is_null() {
            return Ok(Vec::new());
        }
        Ok(unsafe { std::slice::from_raw_parts(bytes.data, bytes.len as usize) }.to_vec())
    })
}

#[no_mangle]
pub extern "C" fn ffi_rma_ffi_rustbuffer_free(buf: RustBuffer, _status: &mut RustCallStatus) {
    drop(buf.into_vec());
}

#[no_mangle]
pub extern "C" fn ffi_rma_ffi_rustbuffer_reserve(buf: RustBuffer, additional: u64, status: &mut RustCallStatus) -> RustBuffer {
    call(status, || {
        let mut v = buf.into_vec();
        v.reserve(additional as usize);
        Ok(v)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_rma_ffi_fn_func_android_quick_roots_json(storage_root: RustBuffer, status: &mut RustCallStatus) -> RustBuffer {
    json_call(status, || scan::quick_roots_json(&lift_string(storage_root)?))
}

#[no_mangle]
pub extern "C" fn uniffi_rma_ffi_fn_func_generate_ed25519_json(comment: RustBuffer, status: &mut RustCallStatus) -> RustBuffer {
    json_call(status, || migrate::generate_ed25519_json(&lift_string(comment)?))
}

#[no_mangle]
pub extern "C" fn uniffi_rma_ffi_fn_func_generate_tls_csr_json(
    path: RustBuffer,
    cn: RustBuffer,
    apply: i8,
    status: &mut RustCallStatus,
) -> RustBuffer {
    json_call(status, || migrate::generate_tls_csr_json(&lift_string(path)?, &lift_string(cn)?, apply != 0))
}

#[no_mangle]
pub extern "C" fn uniffi_rma_ffi_fn_func_migrate_ssh_json(
    path: RustBuffer,
    apply: i8,
    retire_old: i8,
    status: &mut RustCallStatus,
) -> RustBuffer {
    json_call(status, || migrate::migrate_ssh_json(&lift_string(path)?, apply != 0, retire_old != 0))
}

#[no_mangle]
pub extern "C" fn uniffi_rma_ffi_fn_func_scan_ssh_json(path: RustBuffer, rsa_only: i8, status: &mut RustCallStatus) -> RustBuffer {
    json_call(status, || scan::scan_paths_json(&[lift_string(path)?], rsa_only != 0, None, scan::IMPORT_DEPTH))
}

#[no_mangle]
pub extern "C" fn uniffi_rma_ffi_fn_func_scan_ssh_json_with_password(
    path: RustBuffer,
    rsa_only: i8,
    p12_password: RustBuffer,
    status: &mut RustCallStatus,
) -> RustBuffer {
    json_call(status, || {
        let password = lift_optional_string(p12_password)?;
        scan::scan_paths_json(&[lift_string(path)?], rsa_only != 0, password.as_deref(), scan::IMPORT_DEPTH)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_rma_ffi_fn_func_scan_ssh_paths_json(
    paths: RustBuffer,
    rsa_only: i8,
    p12_password: RustBuffer,
    max_depth: u32,
    status: &mut RustCallStatus,
) -> RustBuffer {
    json_call(status, || {
        let password = lift_optional_string(p12_password)?;
        scan::scan_paths_json(&lift_sequence_string(paths)?, rsa_only != 0, password.as_deref(), max_depth)
    })
}

// The checksums the bindings check at load, one per exported function.
#[no_mangle]
pub extern "C" fn uniffi_rma_ffi_checksum_func_android_quick_roots_json() -> u16 {
    8527
}

#[no_mangle]
pub extern "C" fn uniffi_rma_ffi_checksum_func_generate_ed25519_json() -> u16 {
    31397
}

#[no_mangle]
pub extern "C" fn uniffi_rma_ffi_checksum_func_generate_tls_csr_json() -> u16 {
    -4993i16 as u16
}

#[no_mangle]
pub extern "C" fn uniffi_rma_ffi_checksum_func_migrate_ssh_json() -> u16 {
    -22073i16 as u16
}

#[no_mangle]
pub extern "C" fn uniffi_rma_ffi_checksum_func_scan_ssh_json() -> u16 {
    -24136i16 as u16
}

#[no_mangle]
pub extern "C" fn uniffi_rma_ffi_checksum_func_scan_ssh_json_with_password() -> u16 {
    -19602i16 as u16
}

#[no_mangle]
pub extern "C" fn uniffi_rma_ffi_checksum_func_scan_ssh_paths_json() -> u16 {
    24423
}
