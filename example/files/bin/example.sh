#!/bin/sh
# The example application: shows the documents it is given.
echo "Example $*"
for f in "$@"; do [ -f "$f" ] && cat "$f"; done
