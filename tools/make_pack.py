#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources: the "/o" pack, the "/h" help text and
the "/c" credits text.

"/o" is one block per entry of GameData.resourceNames, in that order: a big-endian int length,
then the entry's bytes. Images are placeholders (no art ships): PNGs of one flat colour each, of
the size their callers need. Tracks are in the format RaceCanvas.loadTrack reads.
Run: python3 tools/make_pack.py
"""
import colorsys
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

# index: (width, height) of each placeholder image; the four tracks are entries 0 to 3.
IMAGES = {
    4: (120, 80), 5: (120, 80), 6: (120, 80),  # cars: 3 by 4 cells of 40x20
    7: (120, 80),                              # splash
    8: (140, 43),                              # UI sheet; digit font in its top-left 72x7
    9: (69, 66),                               # dust: three rows of 23x22 frames, 3 a row
    10: (128, 34),                             # menu sheet: arrows, lock, thumbnails, header
    11: (160, 96), 12: (160, 96), 13: (160, 96), 14: (160, 96),  # skies
    15: (36, 32),                              # shadow: 1 by 4 cells of 36x8
    16: (72, 8),                               # car effects
    17: (64, 30), 27: (88, 20),                # intro pictures
    18: (24, 36), 19: (24, 36), 26: (24, 36), 28: (24, 36), 29: (16, 24),  # roadside
    20: (32, 32), 21: (32, 32), 22: (32, 32), 23: (32, 32), 24: (32, 32), 25: (32, 32),
    32: (32, 32), 33: (32, 32),                # ground textures
    30: (16, 16),                              # icon
    31: (5, 5),                                # credits dot
    34: (48, 16),                              # cloud
    35: (36, 6),                               # birds: 6 by 1 cells
}
# Car.imageSet recolours its (240, 0, 96) pixels to the driver's colour.
FIXED_COLOURS = {16: (240, 0, 96)}


def png(width, height, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    row = b"\0" + bytes(rgb) * width
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height))
            + chunk(b"IEND", b""))


def colour(index):
    if index in FIXED_COLOURS:
        return FIXED_COLOURS[index]
    r, g, b = colorsys.hsv_to_rgb((index * 0.381966) % 1.0, 0.75, 0.95)
    return int(r * 255), int(g * 255), int(b * 255)


# Tracks. Each piece is (count, curve, slope): count segments of that curve (sideways bend per
# segment; the curves of a lap add up to a full turn, 200) and slope in degrees, each segment
# the track's width long. Road columns: left verge, left half, right half, right verge texture
# (index into textures), their grip losses (verges slow the car) and dust ids.
TRACKS = {
    "race1": dict(sky=("Back1_1", (120, 170, 230)), sky2=("Back1_2", (230, 150, 90)),
                  textures=["bitume", "terre", "GrassOut01", "RockOut01"],
                  road=(2, 0, 0, 3), loss=(72, 30, 30, 72), dust=(1, 0, 0, 3), width=64,
                  pieces=[(4, 0, 0), (6, 8, 0), (2, 0, 10), (2, 0, -10), (5, -6, 0), (3, 0, 0),
                          (8, 9, 0), (2, 0, 14), (2, 0, -14), (4, 0, 0), (6, -7, 0), (12, 8, 0),
                          (4, 0, 0), (3, 6, 0), (2, 0, 8), (2, 0, -8), (2, 7, 0), (4, 6, 0)]),
    "race2": dict(sky=("Back2_1", (40, 30, 90)), sky2=("Back2_2", (200, 80, 160)),
                  textures=["bitume", "bitume_sand", "bitume_eau", "RockOut01", "terre_eau"],
                  road=(3, 0, 1, 4), loss=(88, 32, 36, 64), dust=(3, 0, 2, 4), width=70,
                  pieces=[(5, 0, 0), (5, -8, 0), (2, 0, 12), (2, 0, -12), (4, 0, 0), (8, -7, 0),
                          (3, 6, 0), (4, 0, 0), (2, 0, 16), (2, 0, -16), (10, -8, 0), (4, 0, 0),
                          (6, -6, 0), (3, 0, 0), (4, 5, 0), (2, -7, 0), (2, -6, 0)]),
    "race3": dict(sky=("Back1_2", (230, 150, 90)), sky2=("Back1_1", (120, 170, 230)),
                  textures=["terre", "terre_boue", "GrassOut01", "RockOut01", "bitume"],
                  road=(2, 0, 1, 3), loss=(80, 34, 34, 80), dust=(1, 3, 3, 1), width=66,
                  pieces=[(4, 0, 0), (6, 7, 0), (2, 0, 18), (2, 0, -18), (6, -6, 0), (4, 0, 0),
                          (10, 8, 0), (3, 0, 0), (2, 0, 12), (2, 0, -12), (6, -8, 0), (10, 9, 0),
                          (4, 0, 0), (5, 6, 0), (3, 0, 6), (3, 0, -6), (6, 7, 0), (4, 0, 0)]),
    "race4": dict(sky=("Back2_2", (200, 80, 160)), sky2=("Back2_1", (40, 30, 90)),
                  textures=["bitume_sand", "bitume", "bitume_eau", "GrassOut01", "terre_eau"],
                  road=(3, 1, 0, 2), loss=(72, 30, 32, 96), dust=(2, 4, 0, 3), width=70,
                  pieces=[(5, 0, 0), (7, -7, 0), (2, 0, 14), (2, 0, -14), (5, 0, 0), (8, -8, 0),
                          (4, 8, 0), (5, 0, 0), (2, 0, 20), (2, 0, -20), (10, -7, 0), (5, 0, 0),
                          (7, -6, 0), (4, 0, 0), (5, 8, 0), (5, -8, 0), (1, -7, 0), (4, 0, 0),
                          (3, 0, 10), (3, 0, -10)]),
}


def track(spec):
    segments = [(curve, spec["width"], slope) for count, curve, slope in spec["pieces"]
                for _ in range(count)]
    assert abs(sum(s[0] for s in segments)) == 200, "a closed loop turns once"
    assert sum(s[2] for s in segments) == 0 and len(segments) <= 120
    # checkpoints: the start, then a third and two thirds of the lap's length
    ends, total = [], 0
    for _, width, _ in segments:
        ends.append(total)
        total += width
    checkpoints = [0] + [next(i for i, e in enumerate(ends) if e >= total * k // 3) for k in (1, 2)]
    out = bytearray()
    for name, rgb in (spec["sky"], spec["sky2"]):
        out += name.encode() + b".png\0" + bytes(rgb)
    out.append(len(spec["textures"]))
    for name in spec["textures"]:
        out += name.encode() + b".png\0"
    out += bytes(checkpoints) + bytes([len(segments)])
    left_verge, left, right, right_verge = spec["road"]
    for curve, width, slope in segments:
        out += struct.pack(">hhh", curve, width, slope)
        # v1..v14: left verge, left and right halves, right verge textures; their four losses;
        # the two mirror flags; their four dust ids
        out += bytes([left_verge, left, right, right_verge, *spec["loss"], 0, 1, *spec["dust"]])
    return bytes(out)


HELP = ["How to play", "Race on eight tracks", "and win money in the", "3 laps mode: each",
        "section has its time", "limit, and the time", "left at a checkpoint", "is paid in $.",
        "Three laps end it.", "Spend money on new", "drivers and tracks in", "the Car and Track",
        "pages, and on the", "Free ride mode: it", "counts checkpoints", "until time runs out.",
        "Records: High scores.", "", "Keys", "In the menu",
        "4 and 6 turn pages,", "2 and 8 choose,", "5 selects.", "In a race",
        "4 and 6 steer,", "8 brakes, 9 puts the", "car back on the road,", "# pauses.",
        "Quit", "Right soft key asks,", "left soft key quits.", "Good luck!"]
CREDITS = ["Game:", "A racing game", "", "Art:", "Placeholders", "", "Code:",
           "The developers", "", "| The developers"]


def text(lines):
    return (str(len(lines)) + "\r\n" + "".join(line + "@" for line in lines)).encode("latin-1")


def main():
    names = ["race4", "race2", "race3", "race1"]
    pack = bytearray()
    for index in range(36):
        data = track(TRACKS[names[index]]) if index < 4 else png(*IMAGES[index], colour(index))
        pack += struct.pack(">I", len(data)) + data
    os.makedirs(OUT, exist_ok=True)
    for name, data in (("o", pack), ("h", text(HELP)), ("c", text(CREDITS))):
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main()
