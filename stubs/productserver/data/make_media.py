#!/usr/bin/env python3
"""Makes the product server stand-in's placeholder media (run from this folder: python3 make_media.py).

Covers, promo and series images are solid-colour PNGs. Audio is silent MPEG-1 Layer III frames
(32 kbit/s, 32 kHz, mono); the full audio files carry an ID3v2.3 tag with CTOC and CHAP frames
(times in milliseconds) so a download has chapters to read. Nothing here is fetched from anywhere.
"""
import os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))


def png(path, w, h, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    rows = b"".join(b"\0" + bytes(rgb) * w for _ in range(h))
    data = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))
    write(path, data)


FRAME_MS = 36  # 1152 samples at 32 kHz
FRAME = b"\xff\xfb\x18\xc0" + b"\0" * 140  # MPEG-1 L3, 32 kbit/s, 32 kHz, mono: 144 bytes, all-zero side info = silence


def frame(fid, body):
    return fid.encode() + struct.pack(">I", len(body)) + b"\0\0" + body


def text(fid, value):
    return frame(fid, b"\0" + value.encode("latin-1"))


def id3(frames):
    body = b"".join(frames)
    n = len(body)
    size = bytes([(n >> 21) & 0x7f, (n >> 14) & 0x7f, (n >> 7) & 0x7f, n & 0x7f])
    return b"ID3\x03\x00\x00" + size + body


def mp3(path, title, seconds, chapters=None):
    frames = [text("TIT2", title)]
    if chapters:
        ids = ["ch%d" % i for i in range(len(chapters))]
        frames.append(frame("CTOC", b"toc\0" + bytes([0x03, len(ids)]) + b"".join(i.encode() + b"\0" for i in ids)))
        for cid, (name, start, end) in zip(ids, chapters):
            frames.append(frame("CHAP", cid.encode() + b"\0" + struct.pack(">IIII", start, end, 0xffffffff, 0xffffffff)
                                + text("TIT2", name)))
    count = (seconds * 1000 + FRAME_MS - 1) // FRAME_MS
    write(path, id3(frames) + FRAME * count)


def write(path, data):
    path = os.path.join(HERE, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


COLOURS = {
    "ad-001": (180, 40, 40), "ad-002": (40, 90, 170), "ad-003": (120, 120, 120), "ad-004": (200, 160, 40),
    "ad-005": (60, 140, 70), "ab-001": (150, 30, 90), "ab-002": (30, 130, 140), "ab-003": (90, 60, 30),
    "ab-004": (220, 190, 90), "ab-005": (40, 40, 60),
}
for pid, rgb in COLOURS.items():
    png("files/covers/%s-small.png" % pid, 32, 32, rgb)
    png("files/covers/%s-large.png" % pid, 128, 128, rgb)
for name, rgb in {"promo-ab-003": (90, 60, 30), "promo-new-dramas": (180, 40, 40),
                  "promo-verge": (200, 160, 40), "promo-lantern": (150, 30, 90)}.items():
    png("files/promos/%s.png" % name, 160, 80, rgb)
for name, rgb in {"s-001": (150, 30, 90), "s-002": (120, 120, 120), "s-003": (200, 160, 40)}.items():
    png("files/series/%s-small.png" % name, 32, 32, rgb)
    png("files/series/%s-large.png" % name, 160, 80, rgb)

mp3("files/previews/preview-drama.mp3", "Audio drama preview", 5)
mp3("files/previews/preview-book.mp3", "Audio book preview", 5)
mp3("audio/full-a.mp3", "Full audio A", 30, [("Opening", 0, 10000), ("The Vigil", 10000, 20000), ("Dawn", 20000, 30000)])
mp3("audio/full-b.mp3", "Full audio B", 24, [("Part One", 0, 8000), ("Part Two", 8000, 16000), ("Part Three", 16000, 24000)])
mp3("audio/full-c.mp3", "Full audio C", 20, [("Prologue", 0, 5000), ("Chapter 1", 5000, 12000), ("Chapter 2", 12000, 20000)])
