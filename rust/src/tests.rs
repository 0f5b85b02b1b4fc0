//! Rules and error paths of the library, on keys and certificates made here.

use crate::scan::{inspect, scan_paths_json, Item};
use crate::*;
use openssl::asn1::Asn1Time;
use openssl::ec::{EcGroup, EcKey};
use openssl::hash::MessageDigest;
use openssl::nid::Nid;
use openssl::pkey::{PKey, Private};
use openssl::rsa::Rsa;
use openssl::symm::Cipher;
use openssl::x509::{X509Builder, X509NameBuilder};
use serde_json::Value;
use std::fs;
use std::path::{Path, PathBuf};

fn temp_dir(name: &str) -> PathBuf {
    let dir = std::env::temp_dir().join(format!("rma-test-{}-{name}", std::process::id()));
    let _ = fs::remove_dir_all(&dir);
    fs::create_dir_all(&dir).unwrap();
    dir
}

fn rsa_key() -> PKey<Private> {
    PKey::from_rsa(Rsa::generate(2048).unwrap()).unwrap()
}

fn pkcs8(key: &PKey<Private>) -> String {
    String::from_utf8(key.private_key_to_pem_pkcs8().unwrap()).unwrap()
}

fn cert_pem(key: &PKey<Private>, cn: &str) -> String {
    let mut name = X509NameBuilder::new().unwrap();
    name.append_entry_by_text("CN", cn).unwrap();
    name.append_entry_by_text("O", "org").unwrap();
    let name = name.build();
    let mut cert = X509Builder::new().unwrap();
    cert.set_subject_name(&name).unwrap();
    cert.set_issuer_name(&name).unwrap();
    cert.set_pubkey(key).unwrap();
    cert.set_not_before(&Asn1Time::days_from_now(0).unwrap()).unwrap();
    cert.set_not_after(&Asn1Time::days_from_now(1).unwrap()).unwrap();
    cert.sign(key, MessageDigest::sha256()).unwrap();
    String::from_utf8(cert.build().to_pem().unwrap()).unwrap()
}

fn one(path: &str, data: &str) -> Item {
    let mut items = inspect(Path::new(path), data.as_bytes(), None);
    assert_eq!(items.len(), 1, "{path}");
    items.remove(0)
}

fn report(json: &str) -> Vec<Value> {
    serde_json::from_str::<Value>(json).unwrap()["items"].as_array().unwrap().clone()
}

#[test]
fn pem_key_usage_follows_name_folder_and_certificate() {
    let key = pkcs8(&rsa_key());
    assert_eq!(one("/s/id_work", &key).usage, "ssh");
    assert_eq!(one("/s/.ssh/deploy", &key).usage, "ssh");
    assert_eq!(one("/s/server.key", &key).usage, "tls");
    assert_eq!(one("/s/server.pem", &key).usage, "tls");
    assert_eq!(one("/s/notes.txt", &key).usage, "unknown");

    // A key with its certificate: both are items, the key named by the certificate's subject.
    let pair = rsa_key();
    let items = inspect(Path::new("/s/bundle"), (pkcs8(&pair) + &cert_pem(&pair, "host.example")).as_bytes(), None);
    let formats: Vec<_> = items.iter().map(|i| (i.format, i.usage, i.comment.clone().unwrap())).collect();
    let subject = "CN=host.example,O=org".to_string();
    assert_eq!(formats, vec![("pem", "tls", subject.clone()), ("x509", "tls", subject)]);
    assert_eq!(items[0].evidence_hash, items[1].evidence_hash);
}

#[test]
fn keys_report_algorithm_size_and_playbook() {
    let ec = PKey::from_ec_key(EcKey::generate(&EcGroup::from_curve_name(Nid::X9_62_PRIME256V1).unwrap()).unwrap()).unwrap();
    let ec_item = one("/s/ec.key", &String::from_utf8(ec.private_key_to_pem_pkcs8().unwrap()).unwrap());
    assert_eq!((ec_item.algorithm.as_str(), ec_item.key_size), ("ecdsa", Some(256)));
    let ed = PKey::generate_ed25519().unwrap();
    let ed_item = one("/s/id_ed25519", &pkcs8(&ed));
    assert_eq!((ed_item.algorithm.as_str(), ed_item.key_size), ("ed25519", Some(256)));

    let dir = temp_dir("playbooks");
    let rsa = pkcs8(&rsa_key());
    for name in ["id_rsa", "server.key", "notes.txt"] {
        fs::write(dir.join(name), &rsa).unwrap();
    }
    fs::write(dir.join("id_ed25519"), pkcs8(&ed)).unwrap();
    let items = report(&scan_paths_json(&[dir.to_string_lossy().into()], false, None, 0).unwrap());
    let plays: Vec<_> = items.iter().map(|i| (i["playbook_id"].clone(), i["recommended_algs"].to_string())).collect();
    assert_eq!(plays, vec![
        (Value::Null, "[]".to_string()),
        ("ssh-rsa-to-ed25519".into(), r#"["ed25519"]"#.to_string()),
        (Value::Null, "[]".to_string()),
        ("tls-rsa-reissue-ecdsa".into(), r#"["ecdsa-p256"]"#.to_string()),
    ]);
    assert_eq!(items[1]["key_size"], 2048);
}

#[test]
fn encrypted_keys_show_what_can_be_read_without_the_passphrase() {
    let rsa = Rsa::generate(2048).unwrap();
    let legacy = rsa.private_key_to_pem_passphrase(Cipher::aes_128_cbc(), b"pw").unwrap();
    let item = one("/s/old.key", std::str::from_utf8(&legacy).unwrap());
    assert_eq!((item.algorithm.as_str(), item.encrypted, item.key_size), ("rsa", true, None));

    let pkcs8 = PKey::from_rsa(rsa).unwrap().private_key_to_pem_pkcs8_passphrase(Cipher::aes_128_cbc(), b"pw").unwrap();
    let item = one("/s/new.key", std::str::from_utf8(&pkcs8).unwrap());
    assert_eq!((item.algorithm.as_str(), item.encrypted), ("unknown", true));

    // OpenSSH: the public blob stays readable behind a cipher; the private part is never read.
    let mut blob = Vec::new();
    ssh::put_string(&mut blob, b"ecdsa-sha2-nistp384");
    let mut file = b"openssh-key-v1\0".to_vec();
    for field in [&b"aes256-ctr"[..], b"bcrypt", b"opts"] {
        ssh::put_string(&mut file, field);
    }
    file.extend_from_slice(&1u32.to_be_bytes());
    ssh::put_string(&mut file, &blob);
    ssh::put_string(&mut file, b"sealed");
    let armored = format!(
        "-----BEGIN OPENSSH PRIVATE KEY-----\n{}\n-----END OPENSSH PRIVATE KEY-----\n",
        openssl::base64::encode_block(&file)
    );
    let item = one("/s/id_ecdsa", &armored);
    assert_eq!((item.algorithm.as_str(), item.key_size, item.encrypted), ("ecdsa", Some(384), true));
    assert_eq!(item.evidence_hash, Some(ssh::fingerprint(&blob)));
}

#[test]
fn certificates_ovpn_and_pkcs12_files() {
    let key = rsa_key();
    let cert = cert_pem(&key, "vpn.example");
    let der = openssl::x509::X509::from_pem(cert.as_bytes()).unwrap().to_der().unwrap();
    let items = inspect(Path::new("/s/server.cer"), &der, None);
    assert_eq!((items[0].format, items[0].comment.as_deref()), ("x509", Some("CN=vpn.example,O=org")));

    let config = format!("client\n<ca>\n{cert}</ca>\n<key>\n{}</key>\n", pkcs8(&key));
    let item = one("/s/home.ovpn", &config);
    assert_eq!((item.format, item.usage, item.comment.as_deref()), ("ovpn", "vpn", None));
    let item = one("/s/home.ovpn", &format!("{config}<cert>\n{cert}</cert>\n"));
    assert_eq!(item.comment.as_deref(), Some("CN=vpn.example,O=org"));

    let dir = temp_dir("p12");
    fs::write(dir.join("key.pem"), pkcs8(&key)).unwrap();
    let p12 = dir.join("key-only.p12");
    let made = std::process::Command::new("openssl")
        .args(["pkcs12", "-export", "-nocerts", "-passout", "pass:", "-inkey"])
        .args([dir.join("key.pem"), PathBuf::from("-out"), p12.clone()])
        .status()
        .unwrap();
    assert!(made.success());
    let items = inspect(&p12, &fs::read(&p12).unwrap(), None);
    assert_eq!((items[0].algorithm.as_str(), items[0].comment.as_deref()), ("rsa", None));

    let item = one("/s/broken.p12", "not a PKCS#12 file");
    assert_eq!((item.format, item.algorithm.as_str(), item.encrypted), ("pkcs12", "unknown", true));
    assert!(inspect(Path::new("/s/readme.md"), b"-----BEGIN CERTIFICATE-----\nbroken\n-----END CERTIFICATE-----", None).is_empty());
    assert!(inspect(Path::new("/s/photo.jpg"), &[0xff, 0xd8, 0xff, 0x00, 0x30], None).is_empty());
}

#[test]
fn scans_walk_to_the_depth_asked_and_keep_rsa_only_when_asked() {
    let dir = temp_dir("walk");
    fs::create_dir_all(dir.join("a/b")).unwrap();
    fs::write(dir.join("a/id_rsa"), pkcs8(&rsa_key())).unwrap();
    fs::write(dir.join("a/b/id_deep"), pkcs8(&rsa_key())).unwrap();
    fs::write(dir.join("a/id_ed25519"), pkcs8(&PKey::generate_ed25519().unwrap())).unwrap();
    let root = vec![dir.to_string_lossy().into_owned()];
    assert_eq!(report(&scan_paths_json(&root, false, None, 1).unwrap()).len(), 2);
    assert_eq!(report(&scan_paths_json(&root, false, None, 2).unwrap()).len(), 3);
    assert_eq!(report(&scan_paths_json(&root, true, None, 2).unwrap()).len(), 2);

    let file = vec![dir.join("a/id_rsa").to_string_lossy().into_owned()];
    assert_eq!(report(&scan_paths_json(&file, true, None, 0).unwrap())[0]["location"], file[0].as_str());
    let missing = vec![dir.join("gone").to_string_lossy().into_owned()];
    assert!(scan_paths_json(&missing, false, None, 4).unwrap_err().0.contains("no such file or folder"));

    fs::create_dir(dir.join("Documents")).unwrap();
    fs::create_dir(dir.join(".ssh")).unwrap();
    let roots: Vec<String> = serde_json::from_str(&scan::quick_roots_json(&root[0]).unwrap()).unwrap();
    assert_eq!(roots, vec![dir.join("Documents").to_string_lossy(), dir.join(".ssh").to_string_lossy()]);
}

#[test]
fn the_abi_lifts_arguments_and_reports_errors_and_panics() {
    let mut wire = 2u32.to_be_bytes().to_vec();
    for s in ["/a", "/ключі"] {
        ssh::put_string(&mut wire, s.as_bytes());
    }
    assert_eq!(lift_sequence_string(RustBuffer::from_vec(wire)).unwrap(), vec!["/a", "/ключі"]);
    assert_eq!(lift_optional_string(RustBuffer::from_vec(vec![0])).unwrap(), None);
    let mut some = vec![1];
    ssh::put_string(&mut some, b"pw");
    assert_eq!(lift_optional_string(RustBuffer::from_vec(some)).unwrap().as_deref(), Some("pw"));
    assert!(lift_optional_string(RustBuffer::from_vec(vec![1, 0, 0, 0, 9])).is_err());

    let new_status = || RustCallStatus { code: 0, error_buf: RustBuffer::from_vec(Vec::new()) };
    let mut status = new_status();
    let out = json_call(&mut status, || fail("no key here"));
    assert_eq!((status.code, out.data.is_null()), (1, true));
    assert_eq!(status.error_buf.into_vec(), b"no key here");
    let mut status = new_status();
    json_call(&mut status, || panic!("broken invariant"));
    assert_eq!((status.code, status.error_buf.into_vec()), (2, b"broken invariant".to_vec()));
}

fn field(json: &str, name: &str) -> Value {
    serde_json::from_str::<Value>(json).unwrap()[name].clone()
}

#[test]
fn migration_refuses_what_it_cannot_migrate() {
    let dir = temp_dir("refuse");
    let path = |name: &str| dir.join(name).to_string_lossy().into_owned();
    let rsa = Rsa::generate(2048).unwrap();
    fs::write(dir.join("id_ed"), pkcs8(&PKey::generate_ed25519().unwrap())).unwrap();
    fs::write(dir.join("id_locked"), rsa.private_key_to_pem_passphrase(Cipher::aes_128_cbc(), b"pw").unwrap()).unwrap();
    fs::write(dir.join("notes"), "no key").unwrap();
    fs::write(dir.join("id_rsa"), pkcs8(&PKey::from_rsa(rsa).unwrap())).unwrap();
    fs::write(dir.join("id_ed25519.pub"), "taken").unwrap();
    for (name, reason) in [
        ("gone", "cannot read"),
        ("id_ed", "the key is ed25519, not RSA"),
        ("id_locked", "remove its passphrase first"),
        ("notes", "no OpenSSH or PEM private key"),
        ("id_rsa", "id_ed25519.pub already exists"),
    ] {
        let error = migrate::migrate_ssh_json(&path(name), true, true).unwrap_err().0;
        assert!(error.contains(reason), "{name}: {error}");
    }
    assert!(dir.join("id_rsa").exists());
    assert!(migrate::generate_tls_csr_json(&path("gone.crt"), "cn", false).unwrap_err().0.contains("no such file"));
}

#[test]
fn migration_plans_then_writes_a_new_pair_beside_the_key() {
    use std::os::unix::fs::PermissionsExt;
    let dir = temp_dir("migrate");
    let key = rsa_key();
    fs::write(dir.join("server_rsa.pem"), pkcs8(&key)).unwrap();
    fs::write(dir.join("deploy"), pkcs8(&key)).unwrap();
    let plan = migrate::migrate_ssh_json(&dir.join("server_rsa.pem").to_string_lossy(), false, true).unwrap();
    let steps: Vec<_> = field(&plan, "steps").as_array().unwrap().iter().map(|s| s["path"].as_str().unwrap().to_string()).collect();
    assert_eq!(steps[0], dir.join("server_ed25519.pem").to_string_lossy());
    assert_eq!(steps[3], dir.join("server_rsa.pem").to_string_lossy());
    assert_eq!(serde_json::from_str::<Value>(&plan).unwrap().get("new_fingerprint"), None);
    assert_eq!(field(&plan, "old_fingerprint"), ssh::key_fingerprint(&key).unwrap().as_str());

    let applied = migrate::migrate_ssh_json(&dir.join("deploy").to_string_lossy(), true, false).unwrap();
    let mut names: Vec<_> = fs::read_dir(&dir).unwrap().map(|e| e.unwrap().file_name().into_string().unwrap()).collect();
    names.sort();
    assert_eq!(names, ["deploy", "deploy_ed25519", "deploy_ed25519.pub", "server_rsa.pem"]);
    let private = fs::read_to_string(dir.join("deploy_ed25519")).unwrap();
    let new_key = ssh::parse_openssh(scan::pem_body(scan::pem_blocks(&private)[0].1)).unwrap();
    assert_eq!(field(&applied, "new_fingerprint"), new_key.fingerprint.as_str());
    assert_eq!(fs::metadata(dir.join("deploy_ed25519")).unwrap().permissions().mode() & 0o777, 0o600);
}

#[test]
fn csr_is_planned_then_written_for_the_common_name() {
    let dir = temp_dir("csr");
    let source = dir.join("vpn.crt");
    fs::write(&source, cert_pem(&rsa_key(), "vpn.example")).unwrap();
    let source = source.to_string_lossy();
    let plan = migrate::generate_tls_csr_json(&source, "vpn.example", false).unwrap();
    assert_eq!(field(&plan, "csr_path"), dir.join("vpn.ecdsa-p256.csr").to_string_lossy().as_ref());
    assert_eq!(fs::read_dir(&dir).unwrap().count(), 1);

    migrate::generate_tls_csr_json(&source, "vpn.example", true).unwrap();
    let key = PKey::private_key_from_pem(&fs::read(dir.join("vpn.ecdsa-p256.key")).unwrap()).unwrap();
    let csr = openssl::x509::X509Req::from_pem(&fs::read(dir.join("vpn.ecdsa-p256.csr")).unwrap()).unwrap();
    assert!(csr.verify(&key).unwrap());
    assert_eq!(scan::subject(csr.subject_name()), "CN=vpn.example");
    assert_eq!(key.bits(), 256);
    assert!(migrate::generate_tls_csr_json(&source, "vpn.example", true).unwrap_err().0.contains("already exists"));
}

#[test]
fn a_new_ed25519_pair_reads_back_as_openssh() {
    let pair = migrate::generate_ed25519_json("rma-android").unwrap();
    let private = field(&pair, "private_openssh");
    let key = ssh::parse_openssh(scan::pem_body(private.as_str().unwrap())).unwrap();
    assert_eq!((key.algorithm, key.encrypted, key.comment.as_deref()), ("ed25519", false, Some("rma-android")));
    assert_eq!(field(&pair, "fingerprint"), key.fingerprint.as_str());
    assert!(field(&pair, "public_openssh").as_str().unwrap().ends_with(" rma-android"));
}
