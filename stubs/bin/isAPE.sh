#!/bin/sh
# Stand-in for the PBX administration host's isAPE.sh, which can't be had here.
# Exits with the code in amo/isAPE of the working directory (1 = APE), else 0.
exit "$(cat amo/isAPE 2>/dev/null || echo 0)"
