#!/bin/bash
# Starts the licence registration tool: ./register.sh [mac | tmp | <path/to/license.json>]
# ROOT: folder holding cfg/base.ifc and lic/ (default: the folder it is started from).
# APP: the licensed application class, RV: an optional registration version class,
# CONFIG: an optional tool configuration file (e.g. console_colors=yes).
ROOT="${ROOT:-$(pwd)}"
APP="${APP:-ch.dallarix.registration.dummy.App}"
HOME_DIR="$(cd "$(dirname "$0")" && pwd)"

OPTS=(-DROOTPATH="$ROOT" -Dapp="$APP")
[ -n "$RV" ] && OPTS+=(-Drv="$RV")
[ -n "$CONFIG" ] && OPTS+=(-DCONFIG="$CONFIG")

exec java "${OPTS[@]}" -cp "$HOME_DIR/target/classes:$HOME_DIR/target/lib/*" ch.dallarix.commons.application.Register "$@"
