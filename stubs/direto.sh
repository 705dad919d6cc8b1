#!/bin/sh
# Stand-in for the channel's live stream and its site: Debian's ffmpeg writes a live HLS stream (a
# test picture and tone, 4 s a segment) into site/direto/, and python3 serves it with the site's
# page on 127.0.0.1:8000, the address that the app's "site" string points at.
cd "$(dirname "$0")/site" && rm -rf direto && mkdir direto || exit 1
ffmpeg -loglevel error -re -f lavfi -i testsrc=size=640x360:rate=25 -f lavfi -i sine=frequency=440 \
    -c:v libx264 -preset veryfast -g 100 -c:a aac -f hls -hls_time 4 -hls_list_size 6 \
    -hls_flags delete_segments direto/index.m3u8 &
trap 'kill $!' EXIT INT TERM
python3 -m http.server 8000 --bind 127.0.0.1
