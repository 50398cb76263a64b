#!/bin/bash
# Stands in for the app's backend: compiles and starts the server stand-in (an HTTP/HTTPS proxy on
# 127.0.0.1:<port> that answers every backend call itself), or stops it.
#   run.sh <port> <targetDir>   start (restarts a running one); the pid goes to <targetDir>/server/server.pid
#   run.sh stop <targetDir>     stop
set -e
HERE="$(cd "$(dirname "$0")" && pwd)"
ROOT="$(cd "$HERE/../.." && pwd)"
T="$(mkdir -p "$2" && cd "$2" && pwd)"
OUT="$T/server"
PIDFILE="$OUT/server.pid"
mkdir -p "$OUT/classes" "$T/server-db"

stop() {
  if [ -f "$PIDFILE" ]; then
    PID="$(cat "$PIDFILE")"
    rm -f "$PIDFILE"
    if [ -n "$PID" ] && kill -0 "$PID" 2>/dev/null; then
      kill "$PID" 2>/dev/null || true
      for i in $(seq 50); do kill -0 "$PID" 2>/dev/null || break; sleep 0.1; done
    fi
  fi
}

if [ "$1" = stop ]; then stop; exit 0; fi
PORT="$1"

javac -nowarn -d "$OUT/classes" "$HERE"/src/*.java

# Every host the app's code names, plus a wildcard per parent domain, goes into the certificate.
HOSTS="$( (grep -rhoE 'https?://[A-Za-z0-9.-]+\.[A-Za-z]+' "$ROOT/src/main" "$ROOT/stubs/java" 2>/dev/null || true) \
  | sed -E 's#^https?://##' | tr 'A-Z' 'a-z' | sort -u)"
printf '%s\nlocalhost\n' "$HOSTS" | sed '/^$/d' | sort -u > "$OUT/hosts.new"
if ! cmp -s "$OUT/hosts.new" "$OUT/hosts.txt" || [ ! -f "$OUT/keystore.p12" ] || [ ! -f "$OUT/truststore.p12" ] || [ ! -f "$OUT/server.pem" ]; then
  SAN="ip:127.0.0.1"
  for h in $(cat "$OUT/hosts.new"); do SAN="$SAN,dns:$h"; done
  for p in $(sed -nE 's/^[^.]+\.([^.]+\.[^.]+.*)$/\1/p' "$OUT/hosts.new" | sort -u); do SAN="$SAN,dns:*.$p"; done
  rm -f "$OUT/keystore.p12" "$OUT/truststore.p12" "$OUT/server.pem"
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=backend stand-in" \
    -ext "SAN=$SAN" -keystore "$OUT/keystore.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
  keytool -exportcert -rfc -alias server -keystore "$OUT/keystore.p12" -storepass changeit -file "$OUT/server.pem" >/dev/null 2>&1
  keytool -J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE -J-Dkeystore.pkcs12.macAlgorithm=NONE -importcert -noprompt \
    -alias server -file "$OUT/server.pem" -keystore "$OUT/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
mv "$OUT/hosts.new" "$OUT/hosts.txt"

stop
for i in $(seq 100); do (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null || break; sleep 0.1; done
nohup java -Dmaps.dir="$HERE/maps" -cp "$OUT/classes" Server "$PORT" "$T" >> "$OUT/server.log" 2>&1 < /dev/null &
JPID=$!
for i in $(seq 200); do
  if [ "$(cat "$PIDFILE" 2>/dev/null)" = "$JPID" ] && (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; then
    echo "server stand-in listening on 127.0.0.1:$PORT (pid $JPID), trust store $OUT/truststore.p12"
    exit 0
  fi
  kill -0 "$JPID" 2>/dev/null || break
  sleep 0.1
done
echo "server stand-in failed to start; see $OUT/server.log" >&2
exit 1
