#!/bin/sh
# Stand-in for Windows' npm shim %APPDATA%\npm\lessc.cmd, which ListThemeColors runs:
# runs lessc from the npm package "less" (npm install -g less) with the same arguments.
exec lessc "$@"
