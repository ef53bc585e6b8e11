#!/bin/bash
# Starts, stops or lists the loopback servers for nzb720's 24 ServiceKinds: Debian's download clients
# (configured and seeded here) and the Python stand-ins beside this script.
#   stubs/servers.sh start|stop|status     (run folder: $NZB720_SERVERS_DIR, default target/servers)
# start writes $RUN/servers.env (each kind's address and credentials, and the JVM flags for TMDB/Trakt).
set -euo pipefail
HERE=$(cd "$(dirname "$0")" && pwd)
RUN=${NZB720_SERVERS_DIR:-$HERE/../target/servers}
mkdir -p "$RUN/pids" "$RUN/logs"
RUN=$(cd "$RUN" && pwd)
export NZB720_STUB_KEY=${NZB720_STUB_KEY:-nzb720stubkey0123456789abcdef} NZB720_STUB_USER=nzb720 NZB720_STUB_PASSWORD=nzb720pass
KEY=$NZB720_STUB_KEY U=$NZB720_STUB_USER P=$NZB720_STUB_PASSWORD
# name port [name port ...]: the real servers, then one stand-in process per file
REAL="transmission 19091 qbittorrent 18090 deluged 18846 deluge 18112 nzbget 16789 rtorrent 15000 nginx 18000"
STANDINS="arr 17878 indexers 15001 usenet_torrent 18080 media 15055 unraid 14080 bazarr_legacytv 16767 discovery 443"
STANDINS="$STANDINS nzbget24 16791"  # NZBGet 24 (the adapter's version); Debian's nzbget 21 stays as NZBGET

alive() { [ -f "$RUN/pids/$1.pid" ] && kill -0 "$(cat "$RUN/pids/$1.pid")" 2>/dev/null; }
launch() { # name command...: runs in the background, logging to $RUN/logs/name.log
  local name=$1; shift
  alive "$name" && return 0
  "$@" >"$RUN/logs/$name.log" 2>&1 &
  echo $! >"$RUN/pids/$name.pid"
}
wait_port() {
  for _ in $(seq 100); do (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null && return 0; sleep 0.2; done
  echo "port $1 did not open" >&2; return 1
}
json() { python3 -c 'import json,sys; print(json.dumps(dict(a.split("=",1) for a in sys.argv[1:]) | {k: v == "true" for k, v in (a.split("=",1) for a in sys.argv[1:]) if v in ("true","false")} | {k: int(v) for k, v in (a.split("=",1) for a in sys.argv[1:]) if v.isdigit()}, indent=1))' "$@"; }

install() {
  local need=()
  for c in transmission-daemon:transmission-daemon qbittorrent-nox:qbittorrent-nox deluged:deluged deluge-web:deluge-web \
           nzbget:nzbget rtorrent:rtorrent nginx:nginx openssl:openssl; do
    command -v "${c%%:*}" >/dev/null || need+=("${c##*:}")
  done
  if [ ${#need[@]} -gt 0 ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y --no-install-recommends "${need[@]}"
  fi
}

tls() { # certificate for the TMDB/Trakt stand-in, a hosts file and a Java trust store holding it
  local d=$RUN/tls
  [ -f "$d/truststore.p12" ] && return 0
  mkdir -p "$d"
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=api.themoviedb.org \
    -addext "subjectAltName=DNS:api.themoviedb.org,DNS:api.trakt.tv" -keyout "$d/key.pem" -out "$d/cert.pem" 2>/dev/null
  cat "$d/cert.pem" "$d/key.pem" >"$d/server.pem"
  printf '127.0.0.1 localhost api.themoviedb.org api.trakt.tv\n::1 localhost\n' >"$d/hosts"
  keytool -importcert -noprompt -alias nzb720-stubs -file "$d/cert.pem" -keystore "$d/truststore.p12" \
    -storetype PKCS12 -storepass changeit >/dev/null 2>&1
}

# The TLS front: each kind's https address is its http port + 10000 (below the ephemeral range), served by one
# nginx with one self-signed certificate for 127.0.0.1 and localhost, which the setup screen's certificate section pins.
FRONT="RADARR:17878 SONARR:18989 LIDARR:18686 READARR:18787 PROWLARR:19696 NEWZNAB:15001 JACKETT:19117 NZBHYDRA2:15076 SABNZBD:18080
 SEERR:15055 TAUTULLI:18181 TRACEARR:13000 UNRAID:14080 BAZARR:16767 SICKBEARD:18082 SICKRAGE:18083 UTORRENT:18081 TRANSMISSION:19091
 QBITTORRENT:18090 DELUGE:18112 NZBGET:16789 RTORRENT:18000 NZBGET24:16791"
tls_front() {
  local d=$RUN/tls_front k
  mkdir -p "$d"
  [ -f "$d/cert.pem" ] || openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=127.0.0.1 \
    -addext "subjectAltName=IP:127.0.0.1,DNS:localhost" -keyout "$d/key.pem" -out "$d/cert.pem" 2>/dev/null
  {
    echo "daemon off; pid $d/nginx.pid; error_log $d/error.log; events {}"
    echo "http { access_log $d/access.log; client_max_body_size 16m;"
    echo "  client_body_temp_path $d; proxy_temp_path $d; fastcgi_temp_path $d; uwsgi_temp_path $d; scgi_temp_path $d;"
    for k in $FRONT; do
      echo "  server { listen 127.0.0.1:$((${k##*:} + 10000)) ssl; ssl_certificate $d/cert.pem; ssl_certificate_key $d/key.pem;"
      echo "    location / { proxy_pass http://127.0.0.1:${k##*:}; proxy_buffering off;"
      echo "      proxy_set_header X-Forwarded-Proto \$scheme; proxy_set_header X-Forwarded-Host \$http_host; } }"
    done
    echo "}"
  } >"$d/nginx.conf"
  launch tls_front nginx -c "$d/nginx.conf" -p "$d"
}
# An env line per kind: its https address, the PEM it presents (newlines written as \n) and its SHA-256 fingerprint.
front_env() {
  local k pem sha
  for k in $FRONT TMDB:api.themoviedb.org TRAKT:api.trakt.tv; do
    case ${k##*:} in
      api.*) pem=$RUN/tls/cert.pem; echo "NZB720_${k%%:*}_HTTPS_URL=https://${k##*:}" ;;
      *) pem=$RUN/tls_front/cert.pem; echo "NZB720_${k%%:*}_HTTPS_URL=https://127.0.0.1:$((${k##*:} + 10000))" ;;
    esac
    sha=$(openssl x509 -in "$pem" -noout -fingerprint -sha256 | cut -d= -f2)
    echo "NZB720_${k%%:*}_CERT_SHA256=$sha"
    echo "NZB720_${k%%:*}_CERT_PEM=$(awk '{printf "%s\\n", $0}' "$pem")"
  done
}

start_real() {
  local d
  # Transmission: RPC /transmission/rpc with Basic auth; no DHT, LPD, PEX or port mapping
  d=$RUN/transmission; mkdir -p "$d"
  [ -f "$d/settings.json" ] || json rpc-bind-address=127.0.0.1 rpc-port=19091 rpc-authentication-required=true rpc-username=$U \
    rpc-password=$P rpc-whitelist-enabled=false rpc-host-whitelist-enabled=false dht-enabled=false lpd-enabled=false pex-enabled=false \
    utp-enabled=false port-forwarding-enabled=false bind-address-ipv4=127.0.0.1 bind-address-ipv6=::1 peer-port=51413 \
    download-dir="$d/downloads" >"$d/settings.json"
  launch transmission transmission-daemon -f -g "$d"
  # qBittorrent: Web API /api/v2, password stored as its PBKDF2 hash
  d=$RUN/qbittorrent; mkdir -p "$d/qBittorrent/config"
  [ -f "$d/qBittorrent/config/qBittorrent.conf" ] || cat >"$d/qBittorrent/config/qBittorrent.conf" <<EOF
[LegalNotice]
Accepted=true

[BitTorrent]
Session\DHTEnabled=false
Session\LSDEnabled=false
Session\PeXEnabled=false
Session\Interface=lo
Session\InterfaceName=lo
Session\Port=51414
Session\DefaultSavePath=$d/downloads

[Preferences]
Connection\UPnP=false
WebUI\Address=127.0.0.1
WebUI\Port=18090
WebUI\Username=$U
WebUI\Password_PBKDF2="@ByteArray($(python3 -c 'import hashlib,os,base64,sys; s=os.urandom(16); print(base64.b64encode(s).decode()+":"+base64.b64encode(hashlib.pbkdf2_hmac("sha512",sys.argv[1].encode(),s,100000,64)).decode())' "$P"))"
WebUI\LocalHostAuth=true
WebUI\HostHeaderValidation=false
WebUI\CSRFProtection=false
EOF
  launch qbittorrent qbittorrent-nox --profile="$d" --webui-port=18090
  # Deluge: deluged on 18846 with an auth file; deluge-web JSON-RPC /json with its host list
  d=$RUN/deluge; mkdir -p "$d/daemon" "$d/web"
  if [ ! -f "$d/daemon/core.conf" ]; then
    echo "$U:$P:10" >"$d/daemon/auth"
    printf '{"file": 1, "format": 1}' >"$d/daemon/core.conf"
    json daemon_port=18846 allow_remote=false dht=false upnp=false natpmp=false lsd=false utpex=false listen_interface=127.0.0.1 \
      random_port=false download_location="$d/downloads" >>"$d/daemon/core.conf"
    local salt; salt=$(openssl rand -hex 20)
    printf '{"file": 2, "format": 1}' >"$d/web/web.conf"
    json pwd_salt="$salt" pwd_sha1="$(printf '%s%s' "$salt" "$P" | sha1sum | cut -d' ' -f1)" port=18112 interface=127.0.0.1 \
      https=false first_login=false default_daemon=nzb720host >>"$d/web/web.conf"
    printf '{"file": 3, "format": 1}{"hosts": [["nzb720host", "127.0.0.1", 18846, "%s", "%s"]]}' "$U" "$P" >"$d/web/hostlist.conf"
  fi
  launch deluged deluged -d -c "$d/daemon" -p 18846 -u 127.0.0.1 -i 127.0.0.1
  wait_port 18846
  launch deluge deluge-web -d -c "$d/web" -p 18112 -i 127.0.0.1
  # NZBGet: JSON-RPC /jsonrpc with Basic auth; no news server, so unpaused downloads fail to history
  d=$RUN/nzbget; mkdir -p "$d"
  [ -f "$d/nzbget.conf" ] || cat >"$d/nzbget.conf" <<EOF
MainDir=$d
DestDir=$d/complete
InterDir=$d/intermediate
NzbDir=$d/nzb
QueueDir=$d/queue
TempDir=$d/tmp
ScriptDir=$d/scripts
LockFile=$d/nzbget.lock
LogFile=$d/nzbget.log
WebDir=/usr/share/nzbget/webui
ConfigTemplate=/usr/share/nzbget/nzbget.conf
ControlIP=127.0.0.1
ControlPort=16789
ControlUsername=$U
ControlPassword=$P
SecureControl=no
Category1.Name=Software
Category2.Name=Movies
UpdateCheck=none
EOF
  launch nzbget nzbget -s -c "$d/nzbget.conf"
  # rTorrent: XML-RPC over SCGI on 15000, served by nginx at /RPC2 (Basic auth) on 18000
  d=$RUN/rtorrent; mkdir -p "$d/session" "$d/downloads" "$d/nginx"
  cat >"$d/rtorrent.rc" <<EOF
session.path.set = $d/session
directory.default.set = $d/downloads
network.scgi.open_port = 127.0.0.1:15000
network.bind_address.set = 127.0.0.1
network.port_range.set = 51415-51415
dht.mode.set = disable
protocol.pex.set = no
trackers.use_udp.set = no
system.daemon.set = true
EOF
  rm -f "$d/session/rtorrent.lock"
  launch rtorrent rtorrent -n -o import="$d/rtorrent.rc"
  echo "$U:$(openssl passwd -apr1 "$P")" >"$d/nginx/htpasswd"
  cat >"$d/nginx/nginx.conf" <<EOF
daemon off;
pid $d/nginx/nginx.pid;
error_log $d/nginx/error.log;
events {}
http {
  access_log $d/nginx/access.log;
  client_body_temp_path $d/nginx; proxy_temp_path $d/nginx; fastcgi_temp_path $d/nginx; uwsgi_temp_path $d/nginx; scgi_temp_path $d/nginx;
  server {
    listen 127.0.0.1:18000;
    location /RPC2 { auth_basic rtorrent; auth_basic_user_file $d/nginx/htpasswd; include /etc/nginx/scgi_params; scgi_pass 127.0.0.1:15000; }
  }
}
EOF
  launch nginx nginx -c "$d/nginx/nginx.conf" -p "$d/nginx"
}

env_file() {
  local f=$RUN/servers.env
  {
    echo "# nzb720 loopback servers: URL, credentials per kind (stand-ins take API keys, real clients user/password)"
    for k in RADARR:17878 SONARR:18989 LIDARR:18686 READARR:18787 PROWLARR:19696 NEWZNAB:15001 JACKETT:19117 NZBHYDRA2:15076 \
             SABNZBD:18080 SEERR:15055 TAUTULLI:18181 TRACEARR:13000 UNRAID:14080 BAZARR:16767 SICKBEARD:18082 SICKRAGE:18083; do
      echo "NZB720_${k%%:*}_URL=http://127.0.0.1:${k##*:}"; echo "NZB720_${k%%:*}_API_KEY=$KEY"
    done
    for k in UTORRENT:18081 TRANSMISSION:19091 QBITTORRENT:18090 DELUGE:18112 NZBGET:16789 RTORRENT:18000; do
      echo "NZB720_${k%%:*}_URL=http://127.0.0.1:${k##*:}"; echo "NZB720_${k%%:*}_USERNAME=$U"; echo "NZB720_${k%%:*}_PASSWORD=$P"
    done
    echo "NZB720_NZBGET24_URL=http://127.0.0.1:16791"; echo "NZB720_NZBGET24_USERNAME=$U"; echo "NZB720_NZBGET24_PASSWORD=$P"
    echo "NZB720_TMDB_URL=https://api.themoviedb.org"; echo "NZB720_TMDB_API_KEY=$KEY"
    echo "NZB720_TRAKT_URL=https://api.trakt.tv"; echo "NZB720_TRAKT_API_KEY=$KEY"; echo "NZB720_TRAKT_USERNAME=$U"
    front_env
    echo "NZB720_JVM_FLAGS=-Djdk.net.hosts.file=$RUN/tls/hosts -Djavax.net.ssl.trustStore=$RUN/tls/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12"
  } >"$f"
  echo "$f"
}

case "${1:-}" in
  start)
    install
    tls
    fresh=(); for c in transmission qbittorrent deluge nzbget rtorrent; do [ -d "$RUN/$c" ] || fresh+=("$c"); done
    start_real
    for s in arr indexers usenet_torrent media unraid bazarr_legacytv; do launch "$s" python3 -u "$HERE/$s.py"; done
    launch discovery python3 -u "$HERE/discovery.py" "$RUN/tls/server.pem" 443
    launch nzbget24 python3 -u "$HERE/nzbget24.py"
    set -- $REAL $STANDINS; while [ $# -gt 0 ]; do wait_port "$2"; shift 2; done
    tls_front; wait_port 27878
    for c in "${fresh[@]}"; do
      case $c in transmission) p=19091;; qbittorrent) p=18090;; deluge) p=18112;; nzbget) p=16789;; rtorrent) p=18000;; esac
      python3 "$HERE/seed.py" "$RUN" "$c" "$p" >>"$RUN/logs/seed.log" 2>&1 || echo "seeding $c failed: see $RUN/logs/seed.log" >&2
    done
    env_file ;;
  stop)
    for f in "$RUN"/pids/*.pid; do
      [ -f "$f" ] || continue
      pid=$(cat "$f"); kill "$pid" 2>/dev/null || true
      for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
      kill -9 "$pid" 2>/dev/null || true; rm -f "$f"
    done ;;
  status)
    set -- $REAL $STANDINS
    while [ $# -gt 0 ]; do
      if alive "$1" && (exec 3<>"/dev/tcp/127.0.0.1/$2") 2>/dev/null; then echo "$1 $2 up"; else echo "$1 $2 down"; fi; shift 2
    done ;;
  *) echo "usage: $0 start|stop|status" >&2; exit 2 ;;
esac
