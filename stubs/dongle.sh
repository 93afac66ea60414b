#!/usr/bin/env bash
# STAND-IN, not the project's code: starts stubs/DongleStandIn.java, a plain stand-in for the BLE
# dongle and the insoles, on a virtual serial port made by socat at LINK (default COM33).
# Usage: stubs/dongle.sh [LINK]; INSOLES="C0:FF:EE:00:00:01 C0:FF:EE:00:00:02" sets the insoles.
dir="$(cd "$(dirname "$0")" && pwd)"
exec socat pty,link="${1:-COM33}",raw,echo=0,ignoreeof EXEC:"java $dir/DongleStandIn.java"
