#!/bin/sh
# Stand-in TLS certificate (not part of the program): a self-signed certificate for updates.example, with which
# download_server.py answers the program's https requests tunnelled through its proxy (CONNECT updates.example:443).
# Usage: sh stubs/make_tls_cert.sh   (tls/updates.example.pem and .key are committed; run again only to renew them)
set -e
cd "$(dirname "$0")"
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=updates.example" \
  -addext "subjectAltName=DNS:updates.example" -keyout tls/updates.example.key -out tls/updates.example.pem 2>/dev/null
