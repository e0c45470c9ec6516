#!/usr/bin/env python3
"""Writes src/main/resources/levels (run: python3 data/genlevels.py).

File: chunks [u16 len][len bytes]..., ended by u16 0 (each chunk <= 3400 bytes,
the size of the buffer it is read into).  Chunks 0..5 = enemy data of levels
1..6, chunks 6, 7, 8 = the boards of levels 3, 4 and 6.

Level chunk (Main.8 loadLevel, Main.7 readEntity; big-endian, signed):
  s16 size (read and dropped) | s16 group count | per group: s16 record count,
  then the records.  A group enters all at once when the world y of its first
  record is less than 488 above the scroll line (scrollLine grows 4 per frame, 10
  frames/s, so 40 units/s; a record y of Y is world y Y*12/16).
  Record: u8 kind (0/1/2 -> type 9/7/8), u8 drop (0 none, 1 heal, 2 combo,
  3 weapon, 4 shield, 5 clear-all, 6 +250), s8 x (*1140/176; +-30 ~ +-48 px),
  s16 y, u8 s (always 0), u8 fire interval and u8 first-shot delay
  (*10000/60 ms), u8 step count, then per step s8 duration (*10000/60 ms),
  s8 dx (*1140/176, relative x target), s8 vy (*115/190 world y per frame;
  4 keeps the craft still on screen, the last step's vy is kept afterwards).
  Every pattern ends moving down, so a craft not shot leaves the screen.
Board chunk: s16 n, then n bytes = rows of 11 cells (row 0 scrolls in first),
  tile code = byte + 128.  One row scrolls in every 12 frames (1.2 s); the
  boards of levels 3 and 4 start after 9 blank rows and loop.

How each level is won (the check runs every 2.3 s in play):
 1 Shoot or outlast 4 small waves (about 37 s); won when no craft is left.
 2 Same with 5 waves, including type-8 craft (kind 2) whose shots count in
   `bulletCount`; won when no craft and no such shot is left (about 45 s).
 3 12 craft in 4 waves; each craft that leaves at the bottom costs 3 of the
   20 energy, so at most 6 may get through; won when the field is clear with
   energy left (about 37 s); the 28-row board wraps only after that.
 4 Destroy the 3 turrets (10 hits each; rows 1, 7, 13 of a 15-row board,
   columns 5, 1, 9 = x 0, -48 px, +48 px); a missed turret comes back when the
   board loops (every 28.8 s, first pass from 12 s); won 2 s after the last.
 5 Escort the craft: homers come every ~3 s only while waves are still to
   enter (the last wave enters at 8 s, so about 3 homers).  Shoot the craft
   and the free homers; homers that latch on can only be cleared by the bomb.
   Won when no craft and no homer is left and the escorted craft lives.
 6 Keep the escorted craft alive until the board ends: 78 blank rows, then
   the 20-row board, 98 rows in all (117.6 s).  Its 3 turrets are 7, 5 and 3
   rows from the end, so they are still on screen (y -21, -45, -69 px) when
   the scroll stops, the gate (tile 68) 1 row from the end; won when the
   scroll has stopped and all 3 turrets are destroyed.
Every level is lost when the player's ship is destroyed (the craft fire at
it); 3 also when the energy runs out, 5 and 6 when the escorted craft dies.
"""
import os
import struct

# ---- enemy records -------------------------------------------------------

def y_at(t):
    """Record y whose group enters t seconds after the level starts."""
    return int(((488 + 40 * t) * 16 + 11) // 12)

# Step patterns: (duration, dx, vy) raw bytes.
def swoop(d):   # drop in, hold 3 s each way while strafing 32 px, dive out
    return [(12, 0, -10), (18, 20 * d, 7), (18, -20 * d, 7), (1, 0, -10)]

def side(d):    # like swoop but a short strafe (8 px), for the escort levels
    return [(12, 0, -10), (24, 8 * d, 7), (24, -8 * d, 7), (1, 0, -10)]

def weave(d):   # enter, then weave 24 px either way while drifting down
    return [(12, 0, -7), (12, 15 * d, -2), (12, -30 * d, -2),
            (12, 30 * d, -2), (12, -15 * d, -2)]

DRIFT = [(1, 0, -3)]    # sinks slowly (1.25 px/frame), ~12 s on screen
DIVE = [(1, 0, -15)]    # fast dive, ~4.5 s on screen

FIRE = {0: (18, 9), 1: (21, 12), 2: (24, 12)}   # 3 s/1.5 s, 3.5 s/2 s, 4 s/2 s

def rec(kind, drop, x, steps):
    return (kind, drop, x, steps)

def level(groups):
    body = b''
    for t, recs in groups:
        body += struct.pack('>h', len(recs))
        for kind, drop, x, steps in recs:
            fire, first = FIRE[kind]
            body += struct.pack('>BBbhBBBB', kind, drop, x, y_at(t), 0,
                                fire, first, len(steps))
            for st in steps:
                body += struct.pack('>bbb', *st)
    head = struct.pack('>hh', 4 + len(body), len(groups))
    return head + body

LEVELS = [
    # 1: plain
    [(1, [rec(0, 0, -20, swoop(1)), rec(0, 3, 20, swoop(-1))]),
     (9, [rec(0, 1, 0, DRIFT), rec(1, 0, -15, weave(1)), rec(1, 6, 15, weave(-1))]),
     (17, [rec(1, 0, -25, swoop(1)), rec(0, 3, 25, swoop(-1)), rec(2, 0, 0, DRIFT)]),
     (25, [rec(0, 0, -10, DRIFT), rec(0, 1, 10, DRIFT), rec(1, 0, 0, DIVE)])],
    # 2: training (bonus craft fly in); kind 2 = enemy shots that count
    [(1, [rec(0, 3, -20, swoop(1)), rec(0, 0, 20, swoop(-1))]),
     (9, [rec(2, 2, -18, DRIFT), rec(2, 1, 18, DRIFT)]),
     (17, [rec(1, 0, -15, weave(1)), rec(1, 0, 15, weave(-1)), rec(0, 6, 0, DRIFT)]),
     (25, [rec(2, 0, -20, swoop(1)), rec(2, 5, 20, swoop(-1))]),
     (33, [rec(0, 3, -8, DRIFT), rec(0, 0, 8, DRIFT)])],
    # 3: guarded board, energy 20, 3 lost per craft that gets through
    [(1, [rec(0, 0, -20, DRIFT), rec(0, 3, 0, DRIFT), rec(0, 0, 20, DRIFT)]),
     (9, [rec(1, 0, -18, weave(1)), rec(1, 1, 0, weave(-1)), rec(1, 0, 18, weave(-1))]),
     (17, [rec(0, 0, -24, swoop(1)), rec(2, 5, 0, DRIFT), rec(0, 0, 24, swoop(-1))]),
     (25, [rec(1, 0, -12, DIVE), rec(0, 6, 0, DRIFT), rec(1, 0, 12, DIVE)])],
    # 4: turret board (turrets are on the board, not here)
    [(1, [rec(0, 3, -20, swoop(1)), rec(0, 3, 20, swoop(-1))]),
     (10, [rec(1, 3, 0, DRIFT)]),
     (20, [rec(2, 1, -18, weave(1)), rec(2, 0, 18, weave(-1))]),
     (30, [rec(0, 4, -22, swoop(1)), rec(0, 0, 22, swoop(-1))]),
     (40, [rec(0, 3, -10, DRIFT), rec(0, 1, 10, DRIFT)])],
    # 5: escort; craft keep to the sides, away from the escorted craft
    [(0.5, [rec(0, 2, -28, side(1)), rec(0, 1, 28, side(-1))]),
     (4, [rec(1, 3, -26, DRIFT), rec(1, 0, 26, DRIFT)]),
     (8, [rec(2, 2, -28, side(1)), rec(2, 0, 28, side(-1))])],
    # 6: escort to the end of the board
    [(4, [rec(1, 3, -26, side(1)), rec(1, 3, 26, side(-1))]),
     (20, [rec(2, 1, -26, DRIFT), rec(0, 0, 26, DRIFT)]),
     (36, [rec(0, 2, -26, side(1)), rec(2, 0, 26, side(-1))]),
     (52, [rec(1, 5, -26, DRIFT), rec(1, 3, 26, DRIFT)]),
     (68, [rec(2, 4, -26, side(1)), rec(0, 0, 26, side(-1))]),
     (84, [rec(0, 1, -26, DRIFT), rec(2, 3, 26, DRIFT)])],
]

# ---- boards --------------------------------------------------------------
# '#' wall (image tile 20, never burns), '.' ',' ':' ';' '=' floor colours
# 94..98, '*' 99 (sparkles), 'A' 'B' 'C' turrets 196..198, 'G' gate 68.
TILES = {'#': 20, '.': 94, ',': 95, ':': 96, ';': 97, '=': 98, '*': 99,
         'A': 196, 'B': 197, 'C': 198, 'G': 68}

BOARD3 = """#.........#
#..,...,..#
#.:::.:::.#
#.:*:.:*:.#
#.:::.:::.#
#..,...,..#
#.........#
#;;;...;;;#
#;=;...;=;#
#;;;...;;;#
#.........#
#....*....#
#...,,,...#
#..,:::,..#
#..,:*:,..#
#..,:::,..#
#...,,,...#
#.........#
#==.....==#
#=*.....*=#
#==.....==#
#.........#
#.,.,.,.,.#
#,.,.,.,.,#
#.........#
#..;;;;;..#
#..;***;..#
#..;;;;;..#""".split('\n')

BOARD4 = """#.........#
#....A....#
#.........#
#..,...,..#
#.:::.:::.#
#..,...,..#
#.........#
#B........#
#.........#
#;;;...;;;#
#;=;...;=;#
#;;;...;;;#
#.........#
#........C#
#.........#""".split('\n')

BOARD6 = """#.........#
#.,.,.,.,.#
#,.,.,.,.,#
#.........#
#..;;;;;..#
#..;=*=;..#
#..;;;;;..#
#.........#
#::.....::#
#:*:...:*:#
#::.....::#
#.........#
#...A.....#
#.........#
#........B#
#.........#
#C........#
#.........#
#G...G....#
#=========#""".split('\n')

def board(rows):
    out = bytearray()
    for row in rows:
        assert len(row) == 11, row
        out += bytes((TILES[c] - 128) & 255 for c in row)
    return struct.pack('>h', len(out)) + bytes(out)

CHUNKS = [level(g) for g in LEVELS] + [board(BOARD3), board(BOARD4), board(BOARD6)]

# ---- check: read back the way the game does -------------------------------

def check():
    assert not any(c in 'ABCG' for c in ''.join(BOARD3))   # no loadTiles in level 3
    assert not any(c == 'G' for c in ''.join(BOARD4))
    for i, ch in enumerate(CHUNKS):
        assert 0 < len(ch) <= 3400, i
    for ch in CHUNKS[:6]:
        pos = 2
        groups, = struct.unpack_from('>h', ch, pos); pos += 4
        assert groups > 0
        last_y = -1
        for g in range(groups):
            n, = struct.unpack_from('>h', ch, pos - 2)
            assert 0 < n < 128
            for r in range(n):
                kind, drop, x, y, s, f, o, ct = struct.unpack_from('>BBbhBBBB', ch, pos)
                assert kind in (0, 1, 2) and drop <= 6 and s <= 1 and 0 < ct < 128
                assert -31 <= x <= 31
                if r == 0:
                    assert y > last_y; last_y = y
                pos += 9 + 3 * ct
            pos += 2
        assert pos - 2 == len(ch)
    for ch in CHUNKS[6:]:
        n, = struct.unpack_from('>h', ch, 0)
        assert n > 0 and n % 11 == 0 and n + 2 == len(ch)

def main():
    check()
    data = b''.join(struct.pack('>H', len(c)) + c for c in CHUNKS) + b'\0\0'
    path = os.path.join(os.path.dirname(os.path.abspath(__file__)),
                        '..', 'src', 'main', 'resources', 'levels')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)
    print('%s: %d bytes' % (os.path.normpath(path), len(data)))

if __name__ == '__main__':
    main()
