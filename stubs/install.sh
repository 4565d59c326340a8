#!/bin/bash
# Lays out a sample install in folder $1 from the files in stubs/: both server profiles with the
# wsadmin stand-in and a server.xml, the Enterprise Proxy scripts for linux, and the tool's folder
# poodle/ holding the jars built in target/.
set -e
stubs=$(dirname "$0")
for server in Device Replication; do
	profile=$1/ewas/profiles/${server}ServerProfile
	servers=$profile/config/cells/${server}ServerCell/nodes/${server}ServerNode/servers/${server,}Server
	mkdir -p "$profile/bin" "$servers"
	cp "$stubs/wsadmin.sh" "$profile/bin/"
	cp "$stubs/server.xml" "$servers/"
done
mkdir -p "$1/device/bin/linux" "$1/poodle"
cp "$stubs/ep_napi.sh" "$1/device/bin/linux/ep_ds_napi.sh"
cp "$stubs/ep_napi.sh" "$1/device/bin/linux/ep_pm_napi.sh"
cp "$stubs/../target/poodle.jar" "$stubs/../target/legacy_protocol_511.jar" "$1/poodle/"
