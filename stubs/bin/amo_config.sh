#!/bin/sh
# Stand-in for the PBX administration host's amo_config.sh, which can't be had here.
# Appends its arguments (gwLinkId gwSubapplId profileName caName [calllog]) to amo/amo_config.calls
# of the working directory and exits with the code in amo/amo_config.rc, else 0.
mkdir -p amo && echo "$*" >> amo/amo_config.calls
exit "$(cat amo/amo_config.rc 2>/dev/null || echo 0)"
