//! The scans: which files hold keys or certificates, and what each one is.

use crate::{fail, ssh, Result};
use foreign_types::ForeignType;
use openssl::pkcs12::Pkcs12;
use openssl::pkey::{HasPublic, Id, PKey, PKeyRef};
use openssl::provider::Provider;
use openssl::x509::{X509NameRef, X509};
use serde_json::{json, Value};
use std::fs;
use std::path::Path;
use std::sync::Once;

/// The depth of the one-path scans, the same as the import scan's.
pub const IMPORT_DEPTH: u32 = 8;
/// Larger files hold no key or certificate worth reading and are passed over.
const MAX_FILE_SIZE: u64 = 1 << 20;

/// One key or certificate, as the scan report gives it.
pub struct Item {
    pub location: String,
    pub algorithm: String,
    pub key_size: Option<u32>,
    pub evidence_hash: Option<String>,
    pub encrypted: bool,
    pub format: &'static str,
    pub usage: &'static str,
    pub comment: Option<String>,
}

impl Item {
    fn new(location: &str, format: &'static str, usage: &'static str) -> Item {
        Item {
            location: location.to_string(),
            algorithm: "unknown".to_string(),
            key_size: None,
            evidence_hash: None,
            encrypted: false,
            format,
            usage,
            comment: None,
        }
    }

    fn with_key<T: HasPublic>(mut self, key: &PKeyRef<T>) -> Result<Item> {
        self.algorithm = algorithm_name(key.id()).to_string();
        self.key_size = Some(if key.id() == Id::ED25519 { 256 } else { key.bits() });
        self.evidence_hash = Some(ssh::key_fingerprint(key)?);
        Ok(self)
    }

    /// RSA keys get the playbook of their use; nothing else has one.
    fn to_json(&self) -> Value {
        let (playbook, recommended) = match (self.algorithm.as_str(), self.usage) {
            ("rsa", "ssh") => (Some("ssh-rsa-to-ed25519"), vec!["ed25519"]),
            ("rsa", "tls") | ("rsa", "vpn") => (Some("tls-rsa-reissue-ecdsa"), vec!["ecdsa-p256"]),
            _ => (None, vec![]),
        };
        json!({
            "location": self.location,
            "algorithm": self.algorithm,
            "key_size": self.key_size,
            "evidence_hash": self.evidence_hash,
            "recommended_algs": recommended,
            "encrypted": self.encrypted,
            "format": self.format,
            "usage_guess": self.usage,
            "playbook_id": playbook,
            "comment": self.comment,
        })
    }
}

fn algorithm_name(id: Id) -> &'static str {
    match id {
        Id::RSA => "rsa",
        Id::EC => "ecdsa",
        Id::ED25519 => "ed25519",
        Id::DSA => "dsa",
        _ => "other",
    }
}

/// The usual folders under shared storage that exist.
pub fn quick_roots_json(storage_root: &str) -> Result<String> {
    let roots: Vec<String> = ["Download", "Documents", ".ssh"]
        .iter()
        .map(|name| Path::new(storage_root).join(name))
        .filter(|path| path.is_dir())
        .map(|path| path.to_string_lossy().into_owned())
        .collect();
    Ok(serde_json::to_string(&roots)?)
}

/// Each root is a folder, walked down to max_depth folder levels, or a single file.
pub fn scan_paths_json(paths: &[String], rsa_only: bool, password: Option<&str>, max_depth: u32) -> Result<String> {
    let mut items = Vec::new();
    for root in paths {
        if !Path::new(root).exists() {
            return fail(format!("{root}: no such file or folder"));
        }
        walk(Path::new(root), max_depth, password, &mut items);
    }
    if rsa_only {
        items.retain(|item| item.algorithm == "rsa");
    }
    let items: Vec<Value> = items.iter().map(Item::to_json).collect();
    Ok(json!({ "items": items }).to_string())
}

fn walk(path: &Path, levels: u32, password: Option<&str>, items: &mut Vec<Item>) {
    if !path.is_dir() {
        let small = fs::metadata(path).map_or(false, |m| m.len() <= MAX_FILE_SIZE);
        if let (true, Ok(data)) = (small, fs::read(path)) {
            items.extend(inspect(path, &data, password));
        }
        return;
    }
    let mut entries: Vec<_> = match fs::read_dir(path) {
        Ok(dir) => dir.filter_map(|entry| entry.ok()).map(|entry| entry.path()).collect(),
        Err(_) => return,
    };
    entries.sort();
    for entry in entries {
        if !entry.is_dir() {
            walk(&entry, levels, password, items);
        } else if levels > 0 {
            walk(&entry, levels - 1, password, items);
        }
    }
}

/// The keys and certificates in one file; none when it holds none or can't be read.
pub fn inspect(path: &Path, data: &[u8], password: Option<&str>) -> Vec<Item> {
    let location = path.to_string_lossy();
    let name = path.file_name().map(|n| n.to_string_lossy().to_lowercase()).unwrap_or_default();
    if name.ends_with(".p12") || name.ends_with(".pfx") {
        return vec![pkcs12(&location, data, password.unwrap_or(""))];
    }
    let text = match std::str::from_utf8(data) {
        Ok(text) => text,
        Err(_) => {
            return X509::from_der(data).ok().and_then(|cert| cert_item(&location, &cert).ok()).into_iter().collect();
        }
    };
    if let Some(key) = between(text, "<key>", "</key>") {
        return ovpn(&location, key, between(text, "<cert>", "</cert>")).into_iter().collect();
    }
    let blocks = pem_blocks(text);
    let certs: Vec<X509> = blocks
        .iter()
        .filter(|(label, _)| *label == "CERTIFICATE")
        .filter_map(|(_, block)| X509::from_pem(block.as_bytes()).ok())
        .collect();
    let in_ssh_folder = path.parent().and_then(Path::file_name).map_or(false, |dir| dir == ".ssh");
    let usage = if name.starts_with("id_") || in_ssh_folder {
        "ssh"
    } else if name.ends_with(".key") || name.ends_with(".pem") || !certs.is_empty() {
        "tls"
    } else {
        "unknown"
    };
    let mut items = Vec::new();
    for (label, block) in &blocks {
        if let Some(mut item) = pem_key(&location, label, block, usage) {
            if item.comment.is_none() {
                item.comment = certs.first().map(|cert| subject(cert.subject_name()));
            }
            items.push(item);
        }
    }
    items.extend(certs.iter().filter_map(|cert| cert_item(&location, cert).ok()));
    items
}

/// A private key in PEM armor: OpenSSH, PKCS#1, SEC1, PKCS#8 or encrypted PKCS#8.
fn pem_key(location: &str, label: &str, block: &str, usage: &'static str) -> Option<Item> {
    if label == "OPENSSH PRIVATE KEY" {
        let key = ssh::parse_openssh(pem_body(block)).ok()?;
        let mut item = Item::new(location, "openssh", "ssh");
        item.algorithm = key.algorithm.to_string();
        item.key_size = key.bits;
        item.evidence_hash = Some(key.fingerprint);
        item.encrypted = key.encrypted;
        item.comment = key.comment;
        return Some(item);
    }
    let named = match label {
        "RSA PRIVATE KEY" => "rsa",
        "EC PRIVATE KEY" => "ecdsa",
        "DSA PRIVATE KEY" => "dsa",
        "PRIVATE KEY" | "ENCRYPTED PRIVATE KEY" => "unknown",
        _ => return None,
    };
    let mut item = Item::new(location, "pem", usage);
    if label == "ENCRYPTED PRIVATE KEY" || block.contains("Proc-Type: 4,ENCRYPTED") {
        item.algorithm = named.to_string();
        item.encrypted = true;
        return Some(item);
    }
    let key = PKey::private_key_from_pem_passphrase(block.as_bytes(), b"").ok()?;
    item.with_key(&key).ok()
}

fn cert_item(location: &str, cert: &X509) -> Result<Item> {
    let key = cert.public_key()?;
    let mut item = Item::new(location, "x509", "tls").with_key(&key)?;
    item.comment = Some(subject(cert.subject_name()));
    Ok(item)
}

/// RC2-40 files, still common, need OpenSSL 3's legacy provider. A file with no certificate gives a
/// null one from openssl 0.10.45's parse, which must not be read.
fn pkcs12(location: &str, data: &[u8], password: &str) -> Item {
    static LEGACY: Once = Once::new();
    LEGACY.call_once(|| {
        if let Ok(provider) = Provider::try_load(None, "legacy", true) {
            std::mem::forget(provider);
        }
    });
    let opened = || -> Result<Item> {
        let parsed = Pkcs12::from_der(data)?.parse(password)?;
        let mut item = Item::new(location, "pkcs12", "tls").with_key(&parsed.pkey)?;
        if !ForeignType::as_ptr(&parsed.cert).is_null() {
            item.comment = Some(subject(parsed.cert.subject_name()));
        }
        Ok(item)
    };
    opened().unwrap_or_else(|_| Item { encrypted: true, ..Item::new(location, "pkcs12", "tls") })
}

/// An OpenVPN config: the inline key, named by the inline certificate's subject.
fn ovpn(location: &str, key: &str, cert: Option<&str>) -> Option<Item> {
    let (label, block) = pem_blocks(key).into_iter().next()?;
    let mut item = pem_key(location, label, block, "vpn")?;
    item.format = "ovpn";
    item.comment = cert.and_then(|c| X509::from_pem(c.as_bytes()).ok()).map(|c| subject(c.subject_name()));
    Some(item)
}

/// The subject as `CN=host,O=org`, in the certificate's order.
pub fn subject(name: &X509NameRef) -> String {
    name.entries()
        .map(|entry| {
            let key = entry.object().nid().short_name().unwrap_or("?");
            let value = entry.data().as_utf8().map(|v| v.to_string()).unwrap_or_default();
            format!("{key}={value}")
        })
        .collect::<Vec<_>>()
        .join(",")
}

fn between<'a>(text: &'a str, open: &str, close: &str) -> Option<&'a str> {
    let start = text.find(open)? + open.len();
    let end = start + text[start..].find(close)?;
    Some(&text[start..end])
}

/// Each `-----BEGIN X-----` … `-----END X-----` block: its label and its whole text.
pub fn pem_blocks(text: &str) -> Vec<(&str, &str)> {
    let mut blocks = Vec::new();
    let mut rest = text;
    while let Some(begin) = rest.find("-----BEGIN ") {
        let label_start = begin + "-----BEGIN ".len();
        let label_end = match rest[label_start..].find("-----") {
            Some(i) => label_start + i,
            None => break,
        };
        let label = &rest[label_start..label_end];
        let end_marker = format!("-----END {label}-----");
        match rest[label_end..].find(&end_marker) {
            Some(i) => {
                let end = label_end + i + end_marker.len();
                blocks.push((label, &rest[begin..end]));
                rest = &rest[end..];
            }
            None => break,
        }
    }
    blocks
}

/// The base64 between the armor lines of a block with no headers.
pub fn pem_body(block: &str) -> &str {
    let start = block.find('\n').map_or(block.len(), |i| i + 1);
    let end = block.rfind("-----END").unwrap_or(block.len()).max(start);
    &block[start..end]
}
