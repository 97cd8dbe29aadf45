#!/bin/bash
# VirtualBox installer stand-in: vbox-installer.sh -extract -silent -path <dir> extracts one *_amd64.msi into <dir>
[ "$1 $2 $3" = "-extract -silent -path" ] && [ -n "$4" ] || { echo "usage: $0 -extract -silent -path <dir>" >&2; exit 1; }
mkdir -p "$4" && echo "VirtualBox 5.0.20 package (stand-in)" > "$4/VirtualBox-5.0.20-106931_amd64.msi"
