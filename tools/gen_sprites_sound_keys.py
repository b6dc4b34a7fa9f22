#!/usr/bin/env python3
"""Reference generator for the placeholder resources described in
the game's sprite, sound and key resources: SB, S0, D0 (+ key tables), D3, D4, D5, D8,
KL/BS0.png .. KL/BS18.png and the tile sheet KL/D1.

Usage: gen_sprites_sound_keys.py OUTDIR
Writes OUTDIR/game/{SB,S0,D0,D3,D4,D5,D8} OUTDIR/KL/BS<n>.png and OUTDIR/KL/D1, i.e. the
jar layout (/game/NAME for getClass().getResourceAsStream("NAME"),
/KL/NAME for loadImage / Image.createImage("/KL/NAME")).
"""
import os
import struct
import sys
import zlib


def s16(v):
    return struct.pack('<h', v)


def s32(v):
    return struct.pack('<i', v)


# ---------------------------------------------------------------- MIDI (S0/SB)
def vlq(n):
    out = [n & 0x7F]
    n >>= 7
    while n:
        out.insert(0, 0x80 | (n & 0x7F))
        n >>= 7
    return bytes(out)


def midi_one_note(note, program=0, ticks=96, ppq=96):
    """SMF format 0, 1 track, tempo 120 bpm, one note of `ticks` (96 = 0.5 s)."""
    ev = b''
    ev += vlq(0) + b'\xFF\x51\x03' + (500000).to_bytes(3, 'big')  # tempo
    ev += vlq(0) + bytes([0xC0, program])                           # program
    ev += vlq(0) + bytes([0x90, note, 0x60])                        # note on
    ev += vlq(ticks) + bytes([0x80, note, 0x40])                    # note off
    ev += vlq(96) + b'\xFF\x2F\x00'                                 # end (+0.5 s)
    hdr = b'MThd' + struct.pack('>IHHH', 6, 0, 1, ppq)
    return hdr + b'MTrk' + struct.pack('>I', len(ev)) + ev


def build_sound():
    n_samples = 8  # playSound uses slots 0..7
    notes = [60, 62, 64, 65, 67, 69, 71, 72]
    mids = [midi_one_note(notes[i], ticks=96) for i in range(n_samples)]
    s0 = b''
    table = []
    for m in mids:
        table.append((len(s0), len(m)))
        s0 += m
    assert len(s0) <= 32767
    # script table: 1 script; offset word (low byte < 0x80) -> count, indices
    data = bytes([2, 0, n_samples] + list(range(n_samples)))
    sb = bytes([1])                       # script count (setScript bound)
    sb += s16(len(data)) + data           # data block
    sb += bytes([n_samples])              # sample/player count
    sb += bytes(range(n_samples))         # per-sample code bytes (unused)
    for off, ln in table:
        sb += s16(off) + s16(ln)          # skip offset into S0, length
    sb += bytes([0])                      # label count
    return sb, s0


# ---------------------------------------------------------------- PNG
def png(w, h, rgb):
    raw = b''.join(b'\x00' + bytes(rgb) * w for _ in range(h))

    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xFFFFFFFF)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


# set: (frame count, png w, png h, default frame (w,h,ax,ay), {frame: (w,h,ax,ay)}, colour)
SETS = [
    (40, 24, 24, (24, 24, 0, 0), {}, (0xF0, 0x90, 0xA0)),           # 0 player/actors
    (40, 24, 24, (24, 24, 0, 0), {}, (0xC0, 0x70, 0x70)),           # 1
    (32, 24, 24, (24, 24, 0, 0), {}, (0x90, 0x60, 0x30)),           # 2
    (32, 24, 24, (24, 24, 0, 0), {}, (0x60, 0x60, 0xC0)),           # 3
    (32, 24, 24, (24, 24, 0, 0), {}, (0x60, 0xA0, 0x60)),           # 4
    (32, 24, 24, (24, 24, 0, 0), {}, (0xA0, 0x60, 0xA0)),           # 5
    (32, 16, 16, (16, 16, 0, 0), {}, (0xE0, 0xE0, 0x40)),           # 6
    (8, 16, 16, (16, 16, 0, 0), {}, (0x40, 0xC0, 0xC0)),            # 7
    (32, 16, 16, (16, 16, 0, 0), {}, (0xE0, 0x80, 0x20)),           # 8
    (80, 16, 16, (16, 16, 0, 0), {}, (0x20, 0x80, 0xE0)),           # 9
    (32, 16, 16, (16, 16, 0, 0), {}, (0x20, 0xC0, 0x60)),           # 10
    (80, 40, 38, (40, 38, 19, 22), {}, (0xFF, 0xB0, 0xC0)),         # 11 player icon
    (8, 27, 64, (8, 8, 0, 0), {0: (27, 64, 0, 0), 1: (27, 64, 0, 0)}, (0x30, 0xA0, 0x30)),  # 12
    (40, 46, 14, (8, 12, 0, 0), {18: (46, 14, 0, 0), 19: (46, 14, 0, 0)}, (0xFF, 0xFF, 0xFF)),  # 13
    (4, 176, 208, (176, 208, 88, 104), {}, (0xE0, 0xE0, 0xE0)),     # 14 intro pictures
    (32, 16, 16, (16, 16, 0, 0), {}, (0xFF, 0x40, 0x40)),           # 15 map icons/cursor
    (32, 18, 22, (8, 8, 0, 0), {2: (18, 22, 0, 0), 3: (18, 22, 0, 0), 4: (18, 22, 0, 0),
                                5: (18, 2, 0, 0)}, (0xFF, 0xE8, 0xA0)),  # 16 menu frame
    (48, 16, 16, (16, 16, 0, 0), dict([(26, (13, 11, 0, 0))] + [(f, (12, 16, 0, 0)) for f in range(27, 43)]),
     (0x80, 0x40, 0x20)),                                            # 17 title
    (32, 16, 16, (16, 16, 0, 0), {}, (0x50, 0x90, 0x50)),           # 18
]

KEY_TABLE = [
    0x2000,  # 0  '0'
    0x0005,  # 1  '1' up+left
    0x0004,  # 2  '2' up
    0x0006,  # 3  '3' up+right
    0x0001,  # 4  '4' left
    0x2010,  # 5  '5' fire
    0x0002,  # 6  '6' right
    0x0009,  # 7  '7' down+left
    0x0008,  # 8  '8' down
    0x000A,  # 9  '9' down+right
    0x2000,  # 10 '*'
    0x2000,  # 11 '#'
    0x2010,  # 12 -10
    0,       # 13 (never produced)
    0x0080,  # 14 -8 clear
    0x2010,  # 15 -6 left soft
    0x0080,  # 16 -7 right soft
    0,       # 17 (never produced)
    0x0004,  # 18 -1 up
    0x0008,  # 19 -2 down
    0x0001,  # 20 -3 left
    0x0002,  # 21 -4 right
    0,       # 22 (never produced)
    0x0004,  # 23 action UP
    0x0008,  # 24 action DOWN
    0x0001,  # 25 action LEFT
    0x0002,  # 26 action RIGHT
    0x2010,  # 27 action FIRE (-5 on MicroEmulator)
    0, 0, 0, 0,  # 28..31 GAME_A..D
    0, 0,    # 32, 33 (codes 32768, 32769)
    0,       # 34 anything else
]
assert len(KEY_TABLE) == 35


def build_d0():
    counts = [s[0] for s in SETS]
    assert sum(counts[:18]) * 12 <= 8154  # every set starts inside the first 8 KiB
    out = b''.join(s16(c) for c in counts)
    for cnt, pw, ph, dflt, special, _ in SETS:
        for f in range(cnt):
            w, h, ax, ay = special.get(f, dflt)
            assert w <= pw and h <= ph
            out += s16(0) + s16(0) + s16(w) + s16(h) + s16(ax) + s16(ay)
    assert len(out) <= 9266
    out += b'\x00' * (9266 - len(out))
    for _ in range(3):
        out += b''.join(s32(v) for v in KEY_TABLE)
    return out


def build_d3():
    anim = [0] * 49
    for i in range(9):
        anim[i] = i                       # background draws map triples 0..8
    rects = [0] * 12                      # three empty rects
    level = [-1] * 41                     # no level decorations (entries 41..81 -> triple 49)
    band = [0, 96, 176, 96]
    pos = [0] * 388
    grid = {0: (88, 30), 3: (40, 75), 2: (88, 75), 1: (136, 75), 5: (40, 120),
            6: (88, 120), 4: (136, 120), 8: (40, 165), 7: (88, 165)}
    for m, (x, y) in grid.items():
        pos[3 * m:3 * m + 3] = [x, y, m]  # set 15 frame m
    pos[147:150] = [0, 0, 0]              # triple 49: set 18 frame 0 at (0,0)
    rows = [0] * 20
    out = b''.join(s16(v) for v in anim + rects + level + band + pos + rows)
    assert len(out) == 1028
    return out


PLAIN = [(0, 10)]
SEQS = {
    2: [(0, 0), (-125, 1)], 49: [(0, 0), (-125, 1)],
    3: [(0, 0), (-124, 8)], 51: [(0, 0), (-124, 8)],
    4: [(0, 0), (-98, 0), (0, 0), (-95, 0)],
    5: [(0, 0), (-97, 0), (0, 0), (-95, 0)],
    32: [(0, 0), (-95, 0)], 57: [(0, 0), (-97, 0)], 60: [(0, 0), (-98, 0)],
    9: [(0, 0), (-100, 0)], 13: [(0, 0), (-100, 0)], 15: [(0, 0), (-100, 0)],
    47: [(0, 0), (-99, 0)],
    22: [(0, 0), (-112, 1)], 24: [(0, 0), (-111, 8)], 23: [(0, 30), (-94, 0)],
    18: [(0, 0), (-115, 1)], 19: [(0, 10), (-113, 0)], 20: [(0, 0), (-114, 1)],
    21: [(0, 30), (-93, 0)],
}


def build_d4_d5():
    map_data = bytearray(2080)
    map_data[0:8] = bytes([0]) + s32(0x00000000) + bytes([1, 0, 0x00])  # slot0, set0 f0, 1 frame, pair0
    cells = bytearray(728)
    cells[0:4] = bytes([0, 1, 0, 0])      # slot0, 1 tick, static, no repeat
    anim = bytearray(542)
    table = []
    pos = 0
    for s in range(62):
        ent = SEQS.get(s, PLAIN)
        table.append((2080 + 728 + pos, 2 * len(ent)))
        for b0, b1 in ent:
            anim[pos] = b0 & 0xFF
            anim[pos + 1] = b1 & 0xFF
            pos += 2
    assert pos <= 542
    d4 = bytes(map_data) + bytes(cells) + bytes(anim)
    assert len(d4) == 3350
    d5 = b''
    for _ in range(92):
        d5 += s16(0) + s16(8) + s16(2080) + s16(4)
    for off, ln in table:
        d5 += s16(off) + s16(ln)
    assert len(d5) == 984
    return d4, d5


def build_d8():
    flags = [2] * 48
    flags[1] = 0   # intro screen draws once, must not be cleared every frame
    # screens that draw the game scene once in their setup get no fill once a game has loaded;
    # 0x80 makes their input live at once, so the items skip the slide-in that would leave trails
    for s in (10, 20, 21, 22, 23, 26, 27, 29, 30, 31, 32, 36, 37, 38, 39, 40, 41, 42):
        flags[s] |= 0x80
    return b''.join(s32(v) for v in flags)


def main():
    out = sys.argv[1] if len(sys.argv) > 1 else 'out_resources'
    os.makedirs(os.path.join(out, 'game'), exist_ok=True)
    os.makedirs(os.path.join(out, 'KL'), exist_ok=True)
    sb, s0 = build_sound()
    d4, d5 = build_d4_d5()
    files = {'SB': sb, 'S0': s0, 'D0': build_d0(), 'D3': build_d3(), 'D4': d4, 'D5': d5, 'D8': build_d8()}
    for name, data in files.items():
        with open(os.path.join(out, 'game', name), 'wb') as f:
            f.write(data)
        print(name, len(data))
    for i, (cnt, pw, ph, _, _, col) in enumerate(SETS):
        with open(os.path.join(out, 'KL', 'BS%d.png' % i), 'wb') as f:
            f.write(png(pw, ph, col))
    # tile sheet: 16 tiles of 16x16 in one row (tile 0 sky, tile 1 ground), one flat colour
    with open(os.path.join(out, 'KL', 'D1'), 'wb') as f:
        f.write(png(256, 16, (0x70, 0xB0, 0xE0)))


if __name__ == '__main__':
    main()
