#!/bin/sh
# Stand-in for resetpepper.sh, the pad's script that puts the pad back to its first state (the
# Binder's Reset action): appends a line to var/log/reset.log under the pad root and exits 0;
# nothing is removed and nothing restarts.
PATH=/usr/sbin:/usr/bin:/sbin:/bin; export PATH
ROOT=$(cd "$(dirname "$0")/../.." && pwd)
mkdir -p "$ROOT/var/log"
echo "reset asked for at $(date)" >> "$ROOT/var/log/reset.log"
