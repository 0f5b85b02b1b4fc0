//! The migrations: an SSH RSA key to a new Ed25519 pair, a TLS/VPN RSA key to a new ECDSA P-256 key
//! and CSR, and a new Ed25519 pair on its own.

use crate::scan::inspect;
use crate::{fail, ssh, Result};
use openssl::ec::{EcGroup, EcKey};
use openssl::hash::MessageDigest;
use openssl::nid::Nid;
use openssl::pkey::PKey;
use openssl::x509::{X509NameBuilder, X509ReqBuilder};
use serde_json::json;
use std::fs;
use std::io::Write;
use std::os::unix::fs::OpenOptionsExt;
use std::path::{Path, PathBuf};

fn read(path: &str) -> Result<Vec<u8>> {
    fs::read(path).or_else(|e| fail(format!("cannot read {path}: {e}")))
}

fn refuse_existing(path: &Path) -> Result<()> {
    if path.exists() {
        return fail(format!("{} already exists", path.display()));
    }
    Ok(())
}

/// Writes a file that must not exist yet, private keys with mode 0600.
fn write_new(path: &Path, data: &str, mode: u32) -> Result<()> {
    let mut file = fs::OpenOptions::new()
        .write(true)
        .create_new(true)
        .mode(mode)
        .open(path)
        .or_else(|e| fail(format!("cannot write {}: {e}", path.display())))?;
    Ok(file.write_all(data.as_bytes())?)
}

fn sibling(path: &Path, name: &str) -> PathBuf {
    path.with_file_name(name)
}

fn text(path: &Path) -> String {
    path.to_string_lossy().into_owned()
}

/// `id_rsa` becomes `id_ed25519`, any other `rsa` in the name `ed25519`; else `_ed25519` is added.
fn ed25519_name(name: &str) -> String {
    if name.contains("rsa") {
        name.replace("rsa", "ed25519")
    } else {
        format!("{name}_ed25519")
    }
}

pub fn migrate_ssh_json(path: &str, apply: bool, retire_old: bool) -> Result<String> {
    let source = Path::new(path);
    let items = inspect(source, &read(path)?, None);
    let key = match items.iter().find(|item| item.format == "openssh" || item.format == "pem") {
        Some(key) => key,
        None => return fail(format!("{path}: no OpenSSH or PEM private key")),
    };
    if key.algorithm != "rsa" {
        return fail(format!("{path}: the key is {}, not RSA", key.algorithm));
    }
    if key.encrypted {
        return fail(format!("{path}: the key is encrypted; remove its passphrase first (ssh-keygen -p)"));
    }
    let comment = if key.format == "openssh" { key.comment.clone().unwrap_or_default() } else { String::new() };
    let name = source.file_name().map(|n| n.to_string_lossy().into_owned()).unwrap_or_default();
    let new_name = ed25519_name(&name);
    let private = sibling(source, &new_name);
    let public = sibling(source, &format!("{new_name}.pub"));
    refuse_existing(&private)?;
    refuse_existing(&public)?;

    let mut steps = vec![
        json!({"action": "generate", "path": text(&private), "detail": format!("new Ed25519 key pair, comment '{comment}'")}),
        json!({"action": "write", "path": text(&private), "detail": "OpenSSH private key, mode 0600"}),
        json!({"action": "write", "path": text(&public), "detail": "public key, one authorized_keys line"}),
    ];
    let old_public = sibling(source, &format!("{name}.pub"));
    let mut retired = vec![source.to_path_buf()];
    if old_public.exists() {
        retired.push(old_public);
    }
    if retire_old {
        for old in &retired {
            steps.push(json!({"action": "retire", "path": text(old), "detail": format!("renamed to {}.retired", text(old))}));
        }
    }
    let mut new_fingerprint = None;
    if apply {
        let pair = ssh::ed25519_pair(&comment)?;
        write_new(&private, &pair.private_file, 0o600)?;
        write_new(&public, &format!("{}\n", pair.public_line), 0o644)?;
        if retire_old {
            for old in &retired {
                fs::rename(old, format!("{}.retired", text(old)))?;
            }
        }
        new_fingerprint = Some(pair.fingerprint);
    }
    let old_fingerprint = key.evidence_hash.clone().unwrap_or_default();
    let mut report = json!({
        "dry_run": !apply,
        "source": path,
        "steps": steps,
        "old_fingerprint": old_fingerprint,
        "next_checks": [
            format!("add {} wherever the old key is trusted (authorized_keys, Git hosts)", text(&public)),
            format!("log in with the new key: ssh -i {} user@host", text(&private)),
            format!("then remove the old key {old_fingerprint} from authorized_keys"),
        ],
    });
    // A dry run writes no key, so its report has no new fingerprint.
    if let Some(fingerprint) = new_fingerprint {
        report["new_fingerprint"] = fingerprint.into();
    }
    Ok(report.to_string())
}

pub fn generate_tls_csr_json(path: &str, cn: &str, apply: bool) -> Result<String> {
    let source = Path::new(path);
    if !source.is_file() {
        return fail(format!("{path}: no such file"));
    }
    let stem = source.file_stem().map(|s| s.to_string_lossy().into_owned()).unwrap_or_default();
    let key_path = sibling(source, &format!("{stem}.ecdsa-p256.key"));
    let csr_path = sibling(source, &format!("{stem}.ecdsa-p256.csr"));
    refuse_existing(&key_path)?;
    refuse_existing(&csr_path)?;
    if apply {
        let group = EcGroup::from_curve_name(Nid::X9_62_PRIME256V1)?;
        let key = PKey::from_ec_key(EcKey::generate(&group)?)?;
        let mut name = X509NameBuilder::new()?;
        name.append_entry_by_text("CN", cn)?;
        let mut req = X509ReqBuilder::new()?;
        req.set_subject_name(&name.build())?;
        req.set_pubkey(&key)?;
        req.sign(&key, MessageDigest::sha256())?;
        let csr = String::from_utf8(req.build().to_pem()?)?;
        write_new(&key_path, &String::from_utf8(key.private_key_to_pem_pkcs8()?)?, 0o600)?;
        write_new(&csr_path, &csr, 0o644)?;
    }
    let certificate = sibling(source, &format!("{stem}.ecdsa-p256.crt"));
    Ok(json!({
        "dry_run": !apply,
        "source": path,
        "cn": cn,
        "private_key_path": text(&key_path),
        "csr_path": text(&csr_path),
        "steps": [
            format!("generate an ECDSA P-256 private key: {}", text(&key_path)),
            format!("write a CSR for CN={cn}, signed with SHA-256: {}", text(&csr_path)),
        ],
        "next_checks": [
            format!("send {} to the CA", text(&csr_path)),
            format!("put the issued certificate beside the file as {}", text(&certificate)),
            "replace the RSA key and certificate in the app or VPN config and check the handshake",
        ],
    })
    .to_string())
}

pub fn generate_ed25519_json(comment: &str) -> Result<String> {
    let pair = ssh::ed25519_pair(comment)?;
    Ok(json!({
        "public_openssh": pair.public_line,
        "private_openssh": pair.private_file,
        "fingerprint": pair.fingerprint,
    })
    .to_string())
}
