#!/bin/sh
# Stand-in for rserno.sh, which prints the pad's serial number (the Binder's system information
# helper): prints the first line of etc/serialno under the pad root.
PATH=/usr/sbin:/usr/bin:/sbin:/bin; export PATH
ROOT=$(cd "$(dirname "$0")/../.." && pwd)
head -n 1 "$ROOT/etc/serialno"
