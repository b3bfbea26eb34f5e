#!/bin/sh
# Runs ubGuard with the given arguments, for example "bin/ubguard.sh start stby".
# UBGUARD_CLASSPATH, when set, goes in front of the home's jars.
home=$(cd "$(dirname "$0")/.." && pwd)
exec java -cp "${UBGUARD_CLASSPATH:+$UBGUARD_CLASSPATH:}$home/ubguard.jar" com.landanex.ubguard.UBGuard "$@"
