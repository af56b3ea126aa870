#!/usr/bin/env bash
# Starts Debian's dnsmasq as the UDP DNS server on 127.0.0.1:53 (for udpDns and dns2.DnsResolver),
# answering from stubs/zone.hosts only; it forwards nothing. Stop it with: kill "$(cat PIDFILE)"
# Usage: stubs/start-dnsmasq.sh PIDFILE
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
dnsmasq --listen-address=127.0.0.1 --port=53 --bind-interfaces --no-resolv --no-hosts \
  --addn-hosts="$here/zone.hosts" --pid-file="$1" --user="$(id -un)"
