#!/bin/sh
# Stand-in for the site's SQL*Plus and SQL*Loader wrapper scripts (Oracle is not on this machine):
# prints the command line it received, never the password, which comes in env1, and fails when
# env1 is empty. SqlExecutor runs it with env1 as its only environment variable, so no PATH.
echo "sqlplus.sh $*"
if [ -z "$env1" ]; then
	echo "sqlplus.sh: password vuota in env1" >&2
	exit 1
fi
exit 0
