#!/usr/bin/env bash
# Installs what the build needs beside Java and Maven: Debian's aapt and the framework
# resources it links against.
set -e
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update
  apt-get install -y aapt android-framework-res
fi
