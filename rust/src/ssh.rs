//! SSH's wire format (u32 big-endian lengths), OpenSSH private key files and fingerprints.

use crate::{fail, Result};
use openssl::base64;
use openssl::pkey::{HasPublic, Id, PKeyRef};
use openssl::sha::sha256;

const MAGIC: &[u8] = b"openssh-key-v1\0";

pub struct Reader<'a> {
    data: &'a [u8],
}

impl<'a> Reader<'a> {
    pub fn new(data: &'a [u8]) -> Self {
        Reader { data }
    }

    fn take(&mut self, n: usize) -> Result<&'a [u8]> {
        if n > self.data.len() {
            return fail("truncated data");
        }
        let (head, rest) = self.data.split_at(n);
        self.data = rest;
        Ok(head)
    }

    pub fn u8(&mut self) -> Result<u8> {
        Ok(self.take(1)?[0])
    }

    pub fn u32(&mut self) -> Result<u32> {
        let b = self.take(4)?;
        Ok(u32::from_be_bytes([b[0], b[1], b[2], b[3]]))
    }

    pub fn string(&mut self) -> Result<&'a [u8]> {
        let n = self.u32()? as usize;
        self.take(n)
    }
}

/// What an OpenSSH private key file tells without its passphrase, and its comment when it has none.
pub struct OpenSshKey {
    pub algorithm: &'static str,
    pub bits: Option<u32>,
    pub fingerprint: String,
    pub encrypted: bool,
    pub comment: Option<String>,
}

/// `body` is the base64 text between the armor lines.
pub fn parse_openssh(body: &str) -> Result<OpenSshKey> {
    let text: String = body.split_whitespace().collect();
    let data = base64::decode_block(&text)?;
    if !data.starts_with(MAGIC) {
        return fail("not an OpenSSH private key");
    }
    let mut r = Reader::new(&data[MAGIC.len()..]);
    let cipher = r.string()?;
    r.string()?; // kdf name
    r.string()?; // kdf options
    r.u32()?; // number of keys: the first is the one described
    let blob = r.string()?;
    let (algorithm, bits) = blob_info(blob)?;
    let encrypted = cipher != b"none";
    let comment = if encrypted { None } else { private_comment(r.string()?)? };
    Ok(OpenSshKey { algorithm, bits, fingerprint: fingerprint(blob), encrypted, comment })
}

/// The public key blob: its type, then the type's fields.
fn blob_info(blob: &[u8]) -> Result<(&'static str, Option<u32>)> {
    let mut r = Reader::new(blob);
    let key_type = r.string()?;
    Ok(match key_type {
        b"ssh-rsa" => {
            r.string()?; // e
            ("rsa", Some(bit_length(r.string()?)))
        }
        b"ssh-dss" => ("dsa", Some(bit_length(r.string()?))),
        b"ssh-ed25519" => ("ed25519", Some(256)),
        _ => match key_type.strip_prefix(b"ecdsa-sha2-nistp") {
            Some(size) => ("ecdsa", std::str::from_utf8(size).ok().and_then(|s| s.parse().ok())),
            None => ("other", None),
        },
    })
}

/// The private section: two check words, the key type, its fields, then the comment.
fn private_comment(section: &[u8]) -> Result<Option<String>> {
    let mut r = Reader::new(section);
    r.u32()?;
    r.u32()?;
    let fields = match r.string()? {
        b"ssh-rsa" => 6,
        b"ssh-dss" => 5,
        b"ssh-ed25519" => 2,
        t if t.starts_with(b"ecdsa-sha2-") => 3,
        _ => return Ok(None),
    };
    for _ in 0..fields {
        r.string()?;
    }
    let comment = String::from_utf8_lossy(r.string()?).into_owned();
    Ok(if comment.is_empty() { None } else { Some(comment) })
}

fn bit_length(mpint: &[u8]) -> u32 {
    match mpint.iter().position(|&b| b != 0) {
        Some(i) => (mpint.len() - i) as u32 * 8 - mpint[i].leading_zeros(),
        None => 0,
    }
}

/// As ssh-keygen shows it: SHA-256 of the public key blob, base64 without padding.
pub fn fingerprint(blob: &[u8]) -> String {
    format!("SHA256:{}", base64::encode_block(&sha256(blob)).trim_end_matches('='))
}

pub fn put_string(out: &mut Vec<u8>, s: &[u8]) {
    out.extend_from_slice(&(s.len() as u32).to_be_bytes());
    out.extend_from_slice(s);
}

fn put_mpint(out: &mut Vec<u8>, magnitude: &[u8]) {
    if magnitude.first().map_or(false, |&b| b & 0x80 != 0) {
        put_string(out, &[&[0u8][..], magnitude].concat());
    } else {
        put_string(out, magnitude);
    }
}

/// The SSH fingerprint for RSA and Ed25519 keys, so a key shows the same one in every format and
/// as ssh-keygen -lf; other keys get the same form over their SubjectPublicKeyInfo.
pub fn key_fingerprint<T: HasPublic>(key: &PKeyRef<T>) -> Result<String> {
    let mut blob = Vec::new();
    match key.id() {
        Id::RSA => {
            let rsa = key.rsa()?;
            put_string(&mut blob, b"ssh-rsa");
            put_mpint(&mut blob, &rsa.e().to_vec());
            put_mpint(&mut blob, &rsa.n().to_vec());
        }
        Id::ED25519 => {
            put_string(&mut blob, b"ssh-ed25519");
            put_string(&mut blob, &key.raw_public_key()?);
        }
        _ => blob = key.public_key_to_der()?,
    }
    Ok(fingerprint(&blob))
}

/// A new Ed25519 key as OpenSSH writes it, unencrypted.
pub struct Ed25519Pair {
    pub public_line: String,
    pub private_file: String,
    pub fingerprint: String,
}

pub fn ed25519_pair(comment: &str) -> Result<Ed25519Pair> {
    let key = openssl::pkey::PKey::generate_ed25519()?;
    let public = key.raw_public_key()?;
    let mut blob = Vec::new();
    put_string(&mut blob, b"ssh-ed25519");
    put_string(&mut blob, &public);

    let mut check = [0u8; 4];
    openssl::rand::rand_bytes(&mut check)?;
    let mut private = [check, check].concat();
    put_string(&mut private, b"ssh-ed25519");
    put_string(&mut private, &public);
    put_string(&mut private, &[key.raw_private_key()?, public].concat());
    put_string(&mut private, comment.as_bytes());
    for pad in 1..=((8 - private.len() % 8) % 8) as u8 {
        private.push(pad);
    }

    let mut file = MAGIC.to_vec();
    for field in [&b"none"[..], b"none", b""] {
        put_string(&mut file, field);
    }
    file.extend_from_slice(&1u32.to_be_bytes());
    put_string(&mut file, &blob);
    put_string(&mut file, &private);
    let body = base64::encode_block(&file);
    let lines: Vec<&str> = body.as_bytes().chunks(70).map(|line| std::str::from_utf8(line).unwrap_or("")).collect();
    Ok(Ed25519Pair {
        public_line: format!("ssh-ed25519 {} {comment}", base64::encode_block(&blob)).trim_end().to_string(),
        private_file: format!("-----BEGIN OPENSSH PRIVATE KEY-----\n{}\n-----END OPENSSH PRIVATE KEY-----\n", lines.join("\n")),
        fingerprint: fingerprint(&blob),
    })
}
