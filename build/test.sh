#!/usr/bin/env bash
# The project's test command: installs the Debian packages the build and the tests need when
# missing, starts Debian's samba on 127.0.0.1 with a guest share and a private share, runs
# `mvn test` with the server's address, folders and account in the environment, then stops smbd.
set -euo pipefail
cd "$(dirname "$0")/.."
export PATH="$PATH:/usr/sbin:/sbin"
need=()
for p in aapt android-framework-res unzip samba; do
  dpkg -s "$p" >/dev/null 2>&1 || need+=("$p")
done
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends "${need[@]}"
fi

port=${SMB_PORT:-4450}
user=mtuser
pass=mtpass-42
dir=$(mktemp -d)
chmod 755 "$dir"
mkdir -p "$dir"/{guest,private,state/private,state/lock,state/cache,state/pid,state/ncalrpc}
chmod 777 "$dir/guest" "$dir/private"
id "$user" >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin "$user"
cat > "$dir/smb.conf" <<CONF
[global]
  server role = standalone server
  interfaces = 127.0.0.1
  bind interfaces only = yes
  smb ports = $port
  disable netbios = yes
  map to guest = Bad User
  passdb backend = tdbsam:$dir/state/private/passdb.tdb
  private dir = $dir/state/private
  state directory = $dir/state
  cache directory = $dir/state/cache
  lock directory = $dir/state/lock
  pid directory = $dir/state/pid
  ncalrpc dir = $dir/state/ncalrpc
  log file = $dir/smbd.log
  load printers = no
  printcap name = /dev/null
  disable spoolss = yes
[music]
  path = $dir/guest
  guest ok = yes
  read only = no
[private]
  path = $dir/private
  valid users = $user
  read only = no
CONF
printf '%s\n%s\n' "$pass" "$pass" | smbpasswd -c "$dir/smb.conf" -a -s "$user" >/dev/null
smbd -F -s "$dir/smb.conf" --debug-stdout </dev/null >"$dir/smbd.out" 2>&1 &
smbd_pid=$!
trap 'kill -TERM $smbd_pid 2>/dev/null; wait $smbd_pid 2>/dev/null || true; rm -rf "$dir"' EXIT
for _ in $(seq 100); do
  (exec 3<>/dev/tcp/127.0.0.1/"$port") 2>/dev/null && break
  sleep 0.1
done
export SMB_HOST=127.0.0.1:$port SMB_GUEST_SHARE=music SMB_GUEST_DIR=$dir/guest \
  SMB_PRIVATE_SHARE=private SMB_PRIVATE_DIR=$dir/private SMB_USER=$user SMB_PASS=$pass
mvn -B test "$@"
