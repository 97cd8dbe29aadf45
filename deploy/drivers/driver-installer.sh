#!/bin/bash
# Sample driver installer: driver-installer.sh <folder> <name> records driver <name> as <folder>/driver-<name>.installed
[ $# -eq 2 ] || { echo "usage: $0 <folder> <name>" >&2; exit 1; }
mkdir -p "$1" && echo "driver $2 installed $(date)" > "$1/driver-$2.installed"
