#!/bin/sh
# Stand-in for the PBX administration host's detect_available_xappl.sh, which can't be had here.
# Prints amo/xappl of the working directory (XAPPL-OK [(APPL Dnn),...], XAPPL-NOT-FREE,
# AMO-FAILED or SSH-ERROR), else two free pairs.
cat amo/xappl 2>/dev/null || echo "XAPPL-OK [(150 D50),(151 D51)]"
