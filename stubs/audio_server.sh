#!/usr/bin/env bash
# Stand-in for the server that hosts the app's tracks, which can't be had: Python's http.server on
# loopback port 8765 over stubs/audio, short placeholder tones named as in res/values/arrays.xml.
cd "$(dirname "$0")/audio" && exec python3 -m http.server 8765 --bind 127.0.0.1
