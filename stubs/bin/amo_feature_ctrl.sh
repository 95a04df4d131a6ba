#!/bin/sh
# Stand-in for the PBX administration host's amo_feature_ctrl.sh, which can't be had here.
# Appends its arguments to amo/amo_feature_ctrl.calls of the working directory and exits with the
# code in amo/amo_feature_ctrl.rc, else 0.
mkdir -p amo && echo "$*" >> amo/amo_feature_ctrl.calls
exit "$(cat amo/amo_feature_ctrl.rc 2>/dev/null || echo 0)"
