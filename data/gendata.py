#!/usr/bin/env python3
"""Writes the game's data resources into src/main/resources (run: python3 data/gendata.py).

/db (GameFlow tables), /en (strings), /fnt (fonts), outfits (sprite frames and placeholder art),
/title, /splash.png, /splash.png2 (placeholder pictures) and /audio (Nokia tone sequences).
/levels is written by data/genlevels.py. Every file stays well under the 3400-byte read buffer.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def u8(v):
    return struct.pack(">B", v & 255)


def u16(v):
    return struct.pack(">H", v)


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)
    print("%-12s %5d bytes" % (name, len(data)))


# ---------------------------------------------------------------- PNG
def png(w, h, rgb):
    """A flat-colour truecolour PNG."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xffffffff)
    row = b"\x00" + bytes(rgb) * w
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h, 9))
            + chunk(b"IEND", b""))


# ---------------------------------------------------------------- /db
def table(widths, rows):
    out = u8(len(widths)) + bytes(widths) + u16(len(rows))
    for r in rows:
        assert len(r) == len(widths)
        for v, w in zip(r, widths):
            out += (v & ((1 << 8 * w) - 1)).to_bytes(w, "big")
    return out


def db():
    # states: c0 once, c1 secondary, c2 timeout ms, c3 redraw, c4 FIRE code, c5 overlay,
    # c6 enter, c7 per frame, c8 exit, c9 dialog layer, c10 dialog text
    states = [[0, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0] for _ in range(42)]
    rows = {
        1: [0, 0, 0, 1, -1, 0, 19, 18, 0, 0, 0],
        3: [0, 0, 0, 1, -1, 1, 7, 17, 3, 3, 0],
        4: [0, 1, 0, 1, -1, 0, 0, 0, 0, 0, 0],
        6: [0, 0, 0, 0, 0, 1, 6, 0, 0, 4, 0],
        9: [0, 0, 0, 0, -1, 0, 5, 0, 0, 0, 0],
        10: [0, 0, 0, 0, -1, 0, 5, 0, 0, 0, 0],
        12: [0, 0, 0, 0, 7, 1, 0, 0, 0, 1, 0],
        14: [0, 0, 0, 1, 7, 1, 9, 0, 3, 0, 0],
        15: [0, 0, 0, 0, 17, 2, 0, 0, 0, 0, 0],
        16: [0, 0, 0, 0, 20, 2, 7, 0, 0, 0, 0],
        19: [0, 0, 0, 0, -1, 1, 7, 0, 0, 5, 0],
        # 22 enters through stopAndReset: the last attempt's actors go and the game clock restarts
        22: [0, 0, 2500, 0, -1, 0, 21, 0, 22, 0, 0],
        23: [0, 0, 0, 1, -1, 0, 0, 18, 0, 0, 0],
        26: [0, 0, 0, 0, 7, 1, 0, 0, 0, 2, 0],
        27: [0, 0, 0, 0, 17, 2, 0, 0, 0, 0, 0],
        29: [0, 0, 1500, 1, -1, 0, 0, 18, 0, 0, 0],
        30: [0, 0, 500, 0, -1, 0, 0, 0, 0, 0, 0],
        31: [0, 0, 4000, 1, -1, 0, 0, 18, 0, 0, 0],
        32: [10, 0, 4000, 1, -1, 0, 8, 18, 0, 0, 0],
        33: [0, 0, 4000, 1, -1, 0, 0, 18, 21, 0, 0],
        35: [0, 0, 1500, 0, -1, 0, 12, 0, 21, 0, 0],
        36: [0, 0, 2000, 1, -1, 0, 0, 18, 0, 0, 0],
        37: [0, 0, 0, 0, -1, 1, 0, 0, 0, 6, 0],
        38: [0, 0, 0, 0, 1, 0, 14, 0, 0, 0, 0],
    }
    for s, r in rows.items():
        states[s] = r
    # entries: slot 0 left soft key, 1 right soft key, 2 list, 3 hidden
    slot = {}
    for c in (0, 1, 2, 5, 17, 18, 20):
        slot[c] = 0
    for c in (7, 19, 21):
        slot[c] = 1
    for c in (4, 8, 9, 11, 12, 13, 14, 15, 16):
        slot[c] = 2
    entries = [[slot.get(c, 3)] for c in range(37)]
    # transitions (code 42+row): cond, ok, fail, okAction, failAction
    trans = [[3, 35, 6, 0, 24], [2, 16, 3, 7, 7], [2, 16, 6, 0, 7]]
    # entry rows: state, code, target, action, condition
    er = [
        (1, 18, 25, 16, 0), (1, 19, 0, 32, 0), (1, 29, 29, 29, 0), (1, 31, 31, 0, 0),
        (1, 32, 32, 23, 0), (1, 33, 33, 29, 0), (1, 35, 35, 0, 0), (1, 36, 36, 0, 0),
        (3, 2, 30, 0, 0), (3, 21, 44, 0, 0), (3, 30, 30, 0, 0),
        (4, 28, 9, 15, 0),
        (6, 0, 22, 0, 0),
        (9, 8, 43, 27, 0), (9, 12, 14, 0, 0), (9, 14, 12, 0, 0), (9, 15, 15, 0, 0), (9, 16, -1, 0, 0),
        (10, 4, 1, 0, 0), (10, 8, 43, 27, 0), (10, 12, 14, 0, 0), (10, 13, 9, 21, 0),
        (10, 14, 12, 0, 0), (10, 15, 15, 0, 0), (10, 16, -1, 0, 0),
        (12, 7, 9, 0, 0), (14, 7, 9, 0, 0), (15, 7, 9, 0, 0), (15, 17, 0, 4, 0),
        (16, 7, 9, 0, 0), (16, 20, 6, 0, 0),
        (19, 5, 16, 0, 6), (19, 20, 6, 0, 5), (19, 21, 44, 0, 0),
        (22, 26, 1, 0, 0), (22, 27, 1, 0, 0),
        (25, 4, 1, 0, 0), (25, 7, 1, 0, 0), (25, 9, 22, 26, 0), (25, 11, -1, 0, 0),
        (25, 13, 9, 21, 0), (25, 14, 26, 0, 0), (25, 15, 27, 0, 0),
        (26, 7, 25, 0, 0), (27, 7, 25, 0, 0), (27, 17, 0, 4, 0),
        (29, 26, 33, 0, 0), (30, 26, 19, 0, 0), (31, 26, 22, 25, 0), (32, 26, 42, 0, 0),
        (33, 26, 38, 26, 0), (35, 26, 37, 0, 0), (36, 26, 1, 0, 0),
        (37, 1, 38, 26, 7), (37, 21, 38, 26, 0),
        (38, 1, 9, 0, 0), (38, 7, 9, 0, 0),
    ]
    assert len(er) == 57
    return (b"DB\x01" + u8(4)
            + table([1, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1], states)
            + table([1], entries)
            + table([1] * 5, trans)
            + table([1] * 5, [list(r) for r in er]))


# ---------------------------------------------------------------- /en
STRINGS = {
    0: "Autofire",
    1: "Music",
    2: "Sound effects",
    4: "Hard mode",
    5: "Paused",
    6: "Level complete!",
    7: "Game over",
    9: "Results",
    10: "Story",
    11: "Score",
    12: "Best",
    15: "Sector $0",
    16: "Level $0",
    # entry labels 17 + code
    17: "Start", 18: "OK", 19: "Next", 20: "", 21: "Continue", 22: "Continue", 23: "",
    24: "Back", 25: "Play", 26: "Restart", 27: "", 28: "Exit", 29: "About", 30: "Main menu",
    31: "Help", 32: "Options", 33: "Exit", 34: "Change", 35: "Menu", 36: "Bomb", 37: "Start",
    38: "Skip", 39: "", 40: "", 41: "",
    42: "\u00a7Controls|Arrows or 2, 4, 6, 8 move your ship. 5 or the centre key fires. "
        "Left soft key pauses the game, right soft key drops a bomb.|"
        "\u00a7Play|Shoot the enemy craft before they reach you. Collect the pickups they drop. "
        "Each level has its own goal, told before it starts.",
    43: "Version $0",
    44: "A small space shooter. Thanks for playing!",
    45: "Far out on the rim, the colony has gone quiet. One pilot is sent to find out why.",
    46: "The last gate falls and the colony is free again. The pilot heads home.",
    47: ("Fly through six sectors. Clear each one to open the next. Enemy waves, burning fields, "
         "turret lines and a guarded gate stand in your way. Pick up what the wrecks drop: it keeps "
         "your ship going. Good luck, pilot!"),
    50: "1 Outpost", 51: "2 Training", 52: "3 Fire field", 53: "4 Turrets", 54: "5 Escort",
    55: "6 The gate",
    56: "The outpost", 57: "Training run", 58: "Burning field", 59: "Turret line",
    60: "Escort duty", 61: "The gate",
    62: "Destroy the enemy waves.",
    63: "Shoot and collect the bonuses.",
    64: "Fly over the burning field and beat the waves.",
    65: "Destroy every turret on the ground.",
    66: "Beat the leader and its homing drones.",
    67: "Destroy the turrets and break through the gate.",
    68: "1.0",
}


def utf_record(s):
    b = s.encode("utf-8")  # plain text: UTF-8 = Java's modified UTF-8 here
    assert "\x00" not in s
    return u16(len(b)) + b


def en():
    out = b"EN\x01" + u16(len(STRINGS))
    for i in sorted(STRINGS):
        assert i < 69
        rec = utf_record(STRINGS[i])
        out += u16(i) + u16(len(rec)) + rec
    return out


# ---------------------------------------------------------------- /fnt
def fnt():
    fonts = [
        [0, 72, 0xFF, 0xFF, 0xFF, 0, 0],  # 0
        [0, 72, 0xFF, 0xCC, 0x99, 0, 0],  # 1 soft keys, messages, score lines
        [0, 72, 0xFF, 0xFF, 0xFF, 0, 0],  # 2 lists, headers, dialogs
        [0, 73, 0xFF, 0xCC, 0x00, 0, 0],  # 3 dialog highlight
    ]
    out = b"FN\x01" + u8(len(fonts))
    for f in fonts:
        out += u16(len(f)) + bytes(f)
    return out


# ---------------------------------------------------------------- outfits
# objects: (w, h, colour)
OBJECTS = [
    (12, 12, (255, 230, 0)),    # 0 ship (player / leader)
    (12, 12, (220, 40, 40)),    # 1 enemy craft
    (8, 8, (40, 200, 60)),      # 2 pickup
    (12, 12, (150, 150, 150)),  # 3 turret
    (96, 12, (255, 120, 0)),    # 4 burning cell, 8 cells of 12x12
    (120, 120, (70, 80, 110)),  # 5 tiles 1..100, 10x10 cells of 12x12
    (120, 120, (90, 90, 90)),   # 6 tiles 100..199
    (120, 120, (110, 90, 70)),  # 7 tiles 200..255
    (8, 8, (0, 200, 255)),      # 8 drone / small objects
    (4, 4, (255, 0, 255)),      # 9 ids nothing draws
]
# id: (object, anchor, rate, cell w, cell h)
FRAMES = {
    0: (0, 3, 0, 0, 0), 1: (2, 3, 0, 0, 0), 2: (2, 3, 0, 0, 0), 3: (2, 3, 0, 0, 0),
    4: (2, 3, 0, 0, 0), 5: (8, 3, 0, 0, 0), 10: (8, 3, 0, 0, 0), 25: (8, 3, 0, 0, 0),
    30: (1, 3, 0, 0, 0), 31: (1, 3, 0, 0, 0), 32: (3, 3, 0, 0, 0), 33: (1, 3, 0, 0, 0),
    7: (4, 0, 1, 12, 12),
    27: (5, 0, 1, 12, 12), 28: (6, 0, 1, 12, 12), 29: (7, 0, 1, 12, 12),
}


def outfits():
    out = b"OF\x01" + u16(0) + u16(len(OBJECTS))
    for w, h, c in OBJECTS:
        p = png(w, h, c)
        assert len(p) < 3400
        out += u8(0) + u8(0) + u16(len(p)) + p
    out += u16(38)
    for i in range(38):
        obj, anchor, rate, cw, ch = FRAMES.get(i, (9, 3, 0, 0, 0))
        rec = bytes([anchor, rate, 0, 0, cw, ch, 0])
        out += u16(i) + u16(len(rec)) + rec + u8(0) + u16(obj)
    return out


# ---------------------------------------------------------------- /audio
class Bits:
    def __init__(self):
        self.bits = []

    def put(self, v, n):
        self.bits += [(v >> (n - 1 - k)) & 1 for k in range(n)]

    def align(self):
        while len(self.bits) % 8:
            self.bits.append(0)

    def data(self):
        self.align()
        return bytes(int("".join(map(str, self.bits[i:i + 8])), 2) for i in range(0, len(self.bits), 8))


NOTE = {"P": 0, "C": 1, "C#": 2, "D": 3, "D#": 4, "E": 5, "F": 6, "F#": 7, "G": 8, "G#": 9, "A": 10, "A#": 11, "B": 12}
DUR = {1: 0, 2: 1, 4: 2, 8: 3, 16: 4, 32: 5}


def tone(title, tempo, scale, notes):
    """A Smart Messaging ringing tone: one pattern of notes given as (name, duration)."""
    b = Bits()
    b.put(0x02, 8)            # command length
    b.put(0b0100101, 7)       # ringing tone programming
    b.align()
    b.put(0b0011101, 7)       # sound
    b.put(0b001, 3)           # basic song type
    b.put(len(title), 4)
    for ch in title:
        b.put(ord(ch), 8)
    b.put(1, 8)               # one pattern
    b.put(0b000, 3)           # pattern header
    b.put(0, 2)               # pattern A
    b.put(0, 4)               # no loop
    b.put(3 + len(notes), 8)  # instructions
    b.put(0b100, 3)
    b.put(tempo, 5)           # tempo index
    b.put(0b011, 3)
    b.put(0, 2)               # natural style
    b.put(0b010, 3)
    b.put(scale, 2)           # scale
    for n, d in notes:
        b.put(0b001, 3)
        b.put(NOTE[n], 4)
        b.put(DUR[d], 3)
        b.put(0, 2)
    b.align()
    b.put(0, 8)               # command end
    return b.data()


# slot: (music loop, sfx gated, title, tempo, scale, notes)
SOUNDS = {
    1: (True, False, "Menu", 14, 1, [("C", 8), ("E", 8), ("G", 8), ("E", 8), ("A", 4), ("G", 4)]),
    3: (False, False, "Go", 16, 1, [("G", 8), ("C", 4)]),
    6: (False, False, "Over", 12, 1, [("G", 4), ("E", 4), ("C", 2)]),
    7: (False, False, "About", 14, 1, [("E", 8), ("G", 8), ("C", 4)]),
    9: (False, False, "Intro", 16, 1, [("C", 8), ("G", 8), ("C", 4)]),
    11: (False, False, "Win", 16, 2, [("C", 8), ("E", 8), ("G", 8), ("C", 4)]),
    12: (False, True, "Shot", 20, 3, [("A", 32)]),
    13: (False, True, "Hit", 20, 0, [("C", 16), ("P", 32)]),
    14: (False, True, "Get", 20, 2, [("E", 32), ("A", 32)]),
    15: (False, True, "Cue", 18, 2, [("A", 16), ("A", 16)]),
    16: (False, True, "Bomb", 18, 0, [("D", 8), ("C", 8)]),
    17: (False, True, "Fire", 20, 2, [("F", 32)]),
}


def audio():
    out = b"AU\x01" + u8(18)
    for i in range(18):
        if i not in SOUNDS:
            out += u8(0)
            continue
        loop, sfx, title, tempo, scale, notes = SOUNDS[i]
        data = tone(title, tempo, scale, notes)
        out += u8(1) + u8(1 if loop else 0) + u8(1 if sfx else 0) + u8(0xFF) + u16(len(data)) + data
    return out


def main():
    if not os.path.isdir(OUT):
        os.makedirs(OUT)
    write("db", db())
    write("en", en())
    write("fnt", fnt())
    write("outfits", outfits())
    write("title", png(128, 81, (20, 30, 90)))
    write("splash.png", png(128, 128, (0, 60, 140)))
    write("splash.png2", png(128, 128, (140, 30, 0)))
    write("audio", audio())


if __name__ == "__main__":
    main()
