#!/bin/sh
# Made the media under stubs/media once (committed; run again only to remake them).
# dash/: 30 s of H.264 baseline + AAC fMP4 segments, 2 s each, shared by the hand-written
# manifest.mpd (VOD, first 6 s, with the WebVTT subtitles subs-en.vtt and subs-zho-Hant.vtt),
# manifest-scte35.mpd (VOD with event streams) and live.mpd; the manifests and subtitles are
# hand-written and stay when the segments are remade.
# hls/: 6 s of MPEG-TS segments and their playlist. Last, prints the base64 SCTE-35
# splice_insert that manifest-scte35.mpd carries.
set -e
cd "$(dirname "$0")"
IN="-f lavfi -i testsrc2=size=320x180:rate=25 -f lavfi -i sine=frequency=440:sample_rate=48000"
ENC="-c:v libx264 -profile:v baseline -pix_fmt yuv420p -b:v 120k -g 50 -keyint_min 50 -sc_threshold 0 -c:a aac -b:a 64k -ac 2"
rm -rf hls dash/*.m4s && mkdir -p dash hls
ffmpeg -loglevel error $IN -t 30 $ENC -f dash -seg_duration 2 -use_template 1 -use_timeline 0 \
  -init_seg_name 'init-$RepresentationID$.m4s' -media_seg_name 'seg-$RepresentationID$-$Number$.m4s' \
  -adaptation_sets "id=0,streams=v id=1,streams=a" dash/ffmpeg.mpd
rm dash/ffmpeg.mpd
ffmpeg -loglevel error $IN -t 6 $ENC -f hls -hls_time 2 -hls_playlist_type vod \
  -hls_segment_filename hls/seg%d.ts hls/index.m3u8
python3 - <<'PY'
import base64, struct
# splice_insert: event 1, out of network, splice at PTS 2 s, break of 2 s with auto return
cmd = struct.pack(">IB", 1, 0x7F) + bytes([0xEF])
cmd += (0xFE << 32 | 180000).to_bytes(5, "big") + (0xFE << 32 | 180000).to_bytes(5, "big")
cmd += struct.pack(">HBB", 1, 0, 0)
body = bytes([0, 0]) + b"\x00\x00\x00\x00" + bytes([0]) + bytes([0xFF, 0xF0 | len(cmd) >> 8, len(cmd) & 0xFF, 5]) + cmd + b"\x00\x00"
sec = bytes([0xFC, 0x30 | (len(body) + 4) >> 8, (len(body) + 4) & 0xFF]) + body
crc = 0xFFFFFFFF
for b in sec:
    crc ^= b << 24
    for _ in range(8):
        crc = (crc << 1 ^ 0x04C11DB7 if crc & 0x80000000 else crc << 1) & 0xFFFFFFFF
print(base64.b64encode(sec + struct.pack(">I", crc)).decode())
PY
