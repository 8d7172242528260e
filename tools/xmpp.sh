#!/usr/bin/env bash
# (Re)starts the local XMPP server of the app's notices (Debian's prosody): loopback only, STARTTLS required,
# in-band registration on, accounts in memory (the replacement backend, in-memory too, creates them afresh at
# each start), domain "localhost" with a self-signed certificate that the test JVM trusts through
# DIR/truststore.jks.
# usage: tools/xmpp.sh [DIR (default target/xmpp)] [PORT (default 15222)]
set -euo pipefail
D=$(mkdir -p "${1:-target/xmpp}" && cd "${1:-target/xmpp}" && pwd); PORT=${2:-15222}
up() { (exec 3<>/dev/tcp/127.0.0.1/"$PORT") 2>/dev/null; }
if pkill -f "prosody --config $D/prosody.cfg.lua"; then for _ in $(seq 100); do up || break; sleep 0.1; done; fi
if up; then echo "port $PORT is taken by another server" >&2; exit 1; fi
mkdir -p "$D/data"
if [ ! -f "$D/truststore.jks" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost -addext subjectAltName=DNS:localhost \
    -keyout "$D/localhost.key" -out "$D/localhost.crt" 2>/dev/null
  keytool -importcert -noprompt -alias localhost -file "$D/localhost.crt" -keystore "$D/truststore.jks" \
    -storepass changeit >/dev/null 2>&1
fi
cat > "$D/prosody.cfg.lua" <<EOF
run_as_root = true
pidfile = "$D/prosody.pid"
data_path = "$D/data"
log = { info = "$D/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { $PORT }
modules_enabled = { "roster", "saslauth", "tls", "disco", "register", "posix" }
modules_disabled = { "s2s" }
c2s_require_encryption = true
allow_registration = true
min_seconds_between_registrations = 0
authentication = "internal_plain"
storage = "memory"
ssl = { key = "$D/localhost.key", certificate = "$D/localhost.crt" }
VirtualHost "localhost"
EOF
prosody --config "$D/prosody.cfg.lua" -D
for _ in $(seq 50); do up && exit 0; sleep 0.1; done
echo "prosody did not start: see $D/prosody.log" >&2; exit 1
