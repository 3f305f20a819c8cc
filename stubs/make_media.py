#!/usr/bin/env python3
"""Writes the placeholder audio: tiny WAV tones (8 kHz, 8-bit mono, 0.25 s) with a title tag,
for the screens' asset tracks (src/main/assets/AudioNNN/) and the stand-in media host's files
(stubs/media/). Run from the project root."""
import math
import os
import struct

SCREENS = ["373514", "373516", "373535", "373536", "373541", "373544", "373545", "373547"]
EXPANDABLE = ["373514", "373535", "373541", "373545"]


def wav(path, title, freq, seconds=0.25, rate=8000):
    samples = bytes(int(128 + 60 * math.sin(2 * math.pi * freq * i / rate)) for i in range(int(rate * seconds)))
    name = title.encode() + b"\0"
    if len(name) % 2:
        name += b"\0"
    info = b"INFO" + b"INAM" + struct.pack("<I", len(name)) + name
    fmt = struct.pack("<HHIIHH", 1, 1, rate, rate, 1, 8)
    body = (b"WAVE" + b"fmt " + struct.pack("<I", len(fmt)) + fmt
            + b"LIST" + struct.pack("<I", len(info)) + info
            + b"data" + struct.pack("<I", len(samples)) + samples)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(b"RIFF" + struct.pack("<I", len(body)) + body)


for n, screen in enumerate(SCREENS):
    base = 220 + 40 * n
    wav("src/main/assets/Audio%s/track1.wav" % screen, "Tone %s A" % screen, base)
    wav("src/main/assets/Audio%s/track2.wav" % screen, "Tone %s B" % screen, base * 1.5)
    wav("stubs/media/audio/%s.wav" % screen, "Remote tone %s" % screen, base * 2)
    if screen in EXPANDABLE:
        for e in (1, 2):
            wav("stubs/media/episodes/%s_%d.wav" % (screen, e), "Episode %d of %s" % (e, screen), base * (2 + e))
wav("stubs/media/live.wav", "Live tone", 440, seconds=1.0)
