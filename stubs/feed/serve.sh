#!/usr/bin/env bash
# Stand-in for the podcast's feed server: serves feed.xml and its episode files from this
# folder on 127.0.0.1:8766, the address that R.string.podcast_feed_url names.
cd "$(dirname "$0")" && exec python3 -m http.server 8766 --bind 127.0.0.1
