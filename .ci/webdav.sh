#!/bin/sh
# Installs the real WebDAV server the backup tests run against: Debian's rclone (`rclone serve
# webdav`, TLS on 127.0.0.1, started by the tests themselves) and openssl for its certificate.
set -e
command -v rclone >/dev/null && command -v openssl >/dev/null && exit 0
apt-get install -y rclone openssl || { apt-get update && apt-get install -y rclone openssl; }
