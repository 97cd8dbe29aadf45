#!/bin/bash
# Boot2Docker installer stand-in: records the install as boot2docker.installed in the current folder
echo "Boot2Docker 1.12.0 installed $(date)" > boot2docker.installed
