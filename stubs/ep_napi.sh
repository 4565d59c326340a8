#!/bin/sh
# Sample Enterprise Proxy start script for the stand-in install: starts java without the flag.
exec java "$@"
