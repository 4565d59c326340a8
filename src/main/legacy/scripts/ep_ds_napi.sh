#!/bin/sh
exec java -Dcom.ibm.jsse2.disableSSLv3=false "$@"
