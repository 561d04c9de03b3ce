#!/usr/bin/env python3
"""Writes placeholder art, fonts and silent MIDI tracks into src/main/resources.

Pack = u16 LE count N, N x u32 LE absolute offsets, entries back to back (the last entry is
empty). Sprite entry layout: see the javadoc of BitmapFont.java. Everything is flat shapes.
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# Pixel font: char, width, then 5 rows as base-32 digits (bit w-1-c of a row is column c).
GLYPHS = '''A469f99 B4e9e9e C478887 D4e999e E4f8e8f F4f8e88 G478b97 H499f99 I372227 J411196
K49aca9 L48888f M5hrlhh N49db99 O469996 P4e9e88 Q4699a5 R4e9ea9 S47861e T372222 U499996
V5hhaa4 W5hhlrh X499699 Y355222 Z4f168f '111000 !111101 ,200012 .100001 ?4e1604 &44a5a5
:101010 /311244 £464e4f 046b9d6 1426227 24e168f 34e161e 4499f11 54f8e1e 6468e96 74f1244
8469696 9469716 ©5enpne @5ehnme _40000f *305250 #5avava -300700 [232223 ]231113 (212221
)221112 "355000'''
GL = {t[0]: (int(t[1]), [int(c, 32) for c in t[2:7]]) for t in GLYPHS.split()}
ACCENT = dict(zip('ÀÈÙÌÒ', 'AEUIO'))  # accented capitals: base glyph + a 2-px mark above
FULL = "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/£0123456789©@_*#-[]()ÀÈÙÌÒ\""
TITLE = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_ÀÈÙÌÒ"
DIGITS = "£0123456789,P."
TALL = [0, 1, 1, 2, 3, 3, 4]  # 5 -> 7 rows for the digit fonts

WHITE, BLACK, INK, GOLD = 0xFFFFFF, 0x202020, 0x101030, 0xFFD040
SILVER, EDGE, BLUE, AMBER, RED = 0xC8C8D8, 0x505068, 0x2050B0, 0xA07010, 0xB02020
SKIN, SUIT, DARK = 0xE8B890, 0x303048, 0x400000


def glyph(ch, rows=range(5)):
    w, bits = GL[ch]
    return w, [[(bits[r] >> (w - 1 - c)) & 1 for c in range(w)] for r in rows]


class Spr:
    def __init__(s):
        s.pal, s.mods, s.frames, s.groups, s.space = [0], [], [], [], None

    def col(s, rgb):
        if rgb not in s.pal:
            s.pal.append(rgb)
        return s.pal.index(rgb)

    def mod(s, w, h, px):
        m = (w, h, bytes(px))
        if m not in s.mods:
            s.mods.append(m)
        return s.mods.index(m)

    def rect(s, x, y, w, h, rgb, t=16):  # flat rectangle as tiles of at most t x t
        c = s.col(rgb)
        return [(s.mod(min(t, w - i), min(t, h - j), [c] * (min(t, w - i) * min(t, h - j))), x + i, y + j)
                for j in range(0, h, t) for i in range(0, w, t)]

    def ring(s, x, y, w, h, rgb):  # 1-px outline
        return (s.rect(x, y, w, 1, rgb) + s.rect(x, y + h - 1, w, 1, rgb)
                + s.rect(x, y + 1, 1, h - 2, rgb) + s.rect(x + w - 1, y + 1, 1, h - 2, rgb))

    def box(s, x, y, w, h, fill, edge):
        return s.rect(x, y, w, h, edge) + s.rect(x + 1, y + 1, w - 2, h - 2, fill)

    def bmp(s, x, y, rows, cmap):  # rows of characters; '.' is transparent
        px = [s.col(cmap[ch]) if ch != '.' else 0 for r in rows for ch in r]
        return [(s.mod(len(rows[0]), len(rows), px), x, y)]

    def text(s, x, y, txt, rgb, k=1):  # pixel-font text, scaled k times
        P, c = [], s.col(rgb)
        for ch in txt:
            w, g = glyph(ch)
            px = [c * g[r // k][i // k] for r in range(5 * k) for i in range(w * k)]
            P.append((s.mod(w * k, 5 * k, px), x, y))
            x += (w + 1) * k
        return P

    def fr(s, P, ax=0, ay=0):  # add a frame whose parts are given in screen coordinates
        s.frames.append([(m, x - ax, y - ay) for m, x, y in P])
        return len(s.frames) - 1

    def data(s):
        b = bytearray([len(s.pal)])
        for c in s.pal:
            b += struct.pack('>I', c)[1:]
        b.append(len(s.mods))
        for w, h, px in s.mods:
            assert 68 + 24 + 4 * len(s.pal) + (w + 1) * h <= 3072
            b += bytes([w, h]) + px
        b.append(len(s.frames))
        for f in s.frames:
            b.append(len(f))
            for m, x, y in f:
                b += struct.pack('Bbb', m, x, y)
        b.append(len(s.groups))
        for g in s.groups:
            b.append(len(g))
            for f, d in g:
                b += bytes([f, d])
        if s.space is not None:
            b.append(s.space)
        return bytes(b)


def font(chars, rgb, tall=False, icons=()):
    s = Spr()
    rows = TALL if tall else range(5)
    c = s.col(rgb)
    for ch in chars:
        w, g = glyph(ACCENT.get(ch, ch), rows)
        P = [(s.mod(w + 1, len(g), [c * v for r in g for v in r + [0]]), 0, 0)]
        if ch in ACCENT:
            P += s.rect((w - 2) // 2, -1, 2, 1, rgb)
        s.fr(P)
    if icons:
        s.groups = [[(0, 1)], [(s.fr(s.bmp(0, 0, i, {'#': rgb})), 1) for i in icons]]
    s.space = 3
    return s


RIGHT = ['#..', '##.', '###', '##.', '#..']
CHEV = ['#..', '.#.', '..#', '.#.', '#..']
DOWN = ['#######', '.#####.', '..###..', '...#...']
UP = DOWN[::-1]


def sprite(*frames, groups=()):
    s = Spr()
    for f in frames:
        s.fr(*(f(s) if callable(f) else f))
    s.groups = list(groups)
    return s


def host(s, arm=None, eyes=True):  # host standing at (64,70): head 48..72 x 28..56, suit below
    P = (s.rect(48, 28, 24, 4, 0x403020) + s.rect(48, 32, 24, 24, SKIN) + s.rect(56, 56, 8, 4, WHITE)
         + s.rect(40, 60, 48, 50, SUIT) + s.rect(62, 60, 4, 20, RED) + blink(s, eyes) + talk(s, 0))
    if arm == 'up':
        P += s.rect(84, 52, 6, 20, SUIT) + s.rect(84, 48, 6, 4, SKIN)
    elif arm == 'left':
        P += s.rect(36, 52, 6, 20, SUIT) + s.rect(36, 48, 6, 4, SKIN)
    elif arm:  # pointing left: (x, y) of the hand
        P += s.rect(arm[0] + 4, arm[1], 40 - arm[0], 5, SUIT) + s.rect(arm[0], arm[1], 4, 5, SKIN)
    return P


def blink(s, open_):
    d = 2 if open_ else 1
    return s.rect(52, 37, 16, 4, SKIN) + s.rect(53, 40 - d, 3, d, BLACK) + s.rect(63, 40 - d, 3, d, BLACK)


def talk(s, k, x=55, y=47):
    return s.rect(x, y, 10, 6, SKIN) + s.rect(x + 2, y + 2, 6, [1, 3, 2, 4][k], DARK)


def build_w():
    s = Spr()
    for f in [None, None, None, (24, 66), (24, 70), (36, 70), (32, 70), (28, 70), (24, 70), (18, 70),
              'up', 'left', None]:
        s.fr(host(s, f), 64, 70)                                       # frames 0..12
    s.fr(s.rect(84, 102, 10, 4, SKIN), 64, 70)                         # 13: hand by the box
    s.fr(host(s), 64, 70)                                              # 14 (unused)
    s.fr(s.rect(14, 50, 30, 4, 0x403020) + s.rect(14, 54, 30, 30, SKIN) + s.rect(20, 62, 4, 2, BLACK)
         + s.rect(34, 62, 4, 2, BLACK) + talk(s, 0, 24, 71) + s.rect(4, 84, 52, 36, SUIT)
         + s.rect(24, 84, 10, 6, WHITE) + s.rect(27, 86, 4, 14, RED), 0, 48)   # 15: close-up
    g = [[(0, 1)] for _ in range(17)]
    g[12] = [(s.fr(blink(s, o), 64, 70), 1) for o in (False, True)]
    g[14] = [(s.fr(talk(s, k), 64, 70), 1) for k in range(4)]
    g[16] = [(s.fr(talk(s, k, 24, 71), 20, 64), 1) for k in range(4)]
    s.groups = g
    return s


def number(s, n, cx, y, k=2):  # box number centred on cx
    t = str(n)
    return s.text(cx - (len(t) * 5 * k - k) // 2, y, t, BLACK, k)


def build_b():
    s = Spr()
    for i in range(28):
        if 2 <= i <= 6:    # pointer blink around the cell
            c = [GOLD, WHITE][i % 2]
            s.fr(s.ring(-1, -1, 24, 19, c) + s.ring(0, 0, 22, 17, c))
        elif i >= 8:       # boxes 1..20, drawn at the cell's top-left
            s.fr(s.box(0, 0, 22, 17, SILVER, EDGE) + number(s, i - 7, 11, 4))
        else:
            s.fr([])
    return s


def build_cb():  # price box, all frames anchored at (57,68)
    s = Spr()
    for k in range(12):  # box opening: lid rises, then the box stands open
        lid = s.box(38, 58 - 5 * k, 52, 8, 0xA0A0B8, EDGE) if k < 7 else s.rect(42, 67, 44, 3, BLACK)
        s.fr(s.box(40, 66, 48, 30, SILVER, EDGE) + lid, 57, 68)
    panels = {}
    for v, c in ((12, AMBER), (14, BLUE), (96, RED)):
        panels[v] = s.box(20, 45, 86, 13, c, WHITE)
        panels[v + 1] = s.box(30, 37, 82, 13, c, WHITE)
    for v in (12, 13, 14, 15):
        s.fr(panels[v], 57, 68)
    for stage in range(4):
        for n in range(1, 21):
            s.fr(number(s, n, 64, 76), 57, 68)
    s.fr(panels[96], 57, 68)
    s.fr(panels[97], 57, 68)
    return s


def build_bo():  # offer panel and the two answer buttons
    s = Spr()
    ptr = lambda x, y: s.bmp(x, y, UP, {'#': WHITE})
    s.fr(s.ring(4, 2, 117, 25, GOLD) + s.box(8, 8, 12, 12, BLACK, GOLD), 4, 2)   # 0
    btn = lambda x, w, c: s.ring(x, 65, w, 12, c)
    for a in (0, 2):
        s.fr(btn(4, 49, WHITE) + ptr(28, 79 + a), 0, 64)                      # 1, 2
    s.fr(btn(4, 49, 0x808080), 0, 64)                                          # 3
    s.fr(btn(75, 49, 0x808080), 73, 64)                                        # 4
    for a in (0, 2):
        s.fr(btn(75, 49, WHITE) + ptr(96, 79 + a), 73, 64)                     # 5, 6
    s.fr(s.box(51, 82, 26, 6, BLACK, GOLD), 51, 82)                            # 7
    for a in (0, 2):
        s.fr(btn(4, 42, WHITE) + ptr(28, 79 + a), 0, 64)                       # 8, 9
    s.fr(btn(4, 42, 0x808080), 0, 64)                                          # 10
    s.fr(btn(82, 42, 0x808080), 80, 64)                                        # 11
    for a in (0, 2):
        s.fr(btn(82, 42, WHITE) + ptr(96, 79 + a), 80, 64)                     # 12, 13
    s.fr(s.box(57, 67, 15, 10, BLACK, GOLD), 56, 66)                           # 14
    return s


def build_d():
    s, t = Spr(), Spr()
    cm = {'b': BLACK, 'w': WHITE}
    s.fr(s.bmp(0, 0, ['bbbb'] + ['wwww'] * 5, cm))                     # 0: top tile (6 high)
    s.fr(s.bmp(0, 0, ['bwwwww'] * 4, cm))                              # 1: side tile (6 wide)
    s.fr(s.bmp(0, 0, ['..bbbb', '.bwwww'] + ['bwwwww'] * 4, cm))       # 2: corner
    s.groups = [[(0, 1), (1, 1), (2, 1)]]
    t.fr(t.bmp(0, 0, ['wwwww', 'bwwwb', 'bwwb.', 'bwb..', 'bb...', 'b....'], cm))  # bubble tail
    t.groups = [[(0, 1)]]
    return s, t


def png(w, h, rows, pal):
    ch = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    raw = b''.join(b'\0' + bytes(r) for r in rows)
    return (b'\x89PNG\r\n\x1a\n' + ch(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + ch(b'PLTE', b''.join(struct.pack('>I', c)[1:] for c in pal))
            + ch(b'tRNS', b'\0' + b'\xff' * (len(pal) - 1)) + ch(b'IDAT', zlib.compress(raw, 9))
            + ch(b'IEND', b''))


def flat_png(w, h, fill):  # flat rectangle with a 2-px white edge
    return png(w, h, [[1 if 2 <= x < w - 2 and 2 <= y < h - 2 else 2 for x in range(w)]
                      for y in range(h)], [0, fill, WHITE])


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def pack(name, *entries):
    n = len(entries) + 1
    offs, o = [], 2 + 4 * n
    for e in entries:
        offs.append(o)
        o += len(e)
    offs.append(o)
    write(name, struct.pack('<H%dI' % n, n, *offs) + b''.join(entries))


def main():
    os.makedirs(OUT, exist_ok=True)
    tmpl = (b'IHDR' + bytes(8) + b'IDAT' + bytes(4) + bytes([8, 3, 0, 0, 0]) + b'\x89PNG\r\n\x1a\n'
            + bytes(4) + b'IEND' + struct.pack('>I', zlib.crc32(b'IEND')))
    pack('p', tmpl)
    D = lambda s: s.data()
    pack('gl', D(sprite(lambda s: (s.box(16, 32, 96, 48, 0x3050A0, WHITE), 64, 64))))
    pack('f', D(font(FULL, WHITE, icons=[RIGHT, CHEV, RIGHT, CHEV, DOWN])),
         D(font(FULL, INK, icons=[RIGHT, CHEV, RIGHT, CHEV, DOWN])))
    pack('igms', D(font(TITLE, GOLD)))
    pack('ab', D(sprite(lambda s: (s.rect(0, 100, 128, 2, 0x7060A0) + s.rect(0, 102, 128, 26, 0x3A2A5A), 64, 64))))
    pack('igp', D(sprite(lambda s: (s.box(32, 0, 64, 8, 0x8040C0, WHITE), 64, 0),
                         lambda s: (s.box(2, 1, 16, 7, RED, GOLD), 64, 0), groups=[[(0, 1), (1, 1)]])))
    pack('sf', D(font(DIGITS, GOLD, True)), D(font(DIGITS, WHITE, True)))
    pack('w', D(sprite(lambda s: (s.rect(0, 0, 128, 128, 0x201838) + s.rect(0, 84, 128, 44, 0x302450), 64, 68))),
         D(sprite(lambda s: (s.rect(0, 0, 10, 128, 0x701828) + s.rect(118, 0, 10, 128, 0x701828)
                             + s.rect(10, 0, 108, 6, 0x701828), 64, 64))), D(build_w()))
    pack('b', D(build_b()))
    pack('cb', D(build_cb()))
    pack('pt', D(font(DIGITS, BLACK, True)),
         D(sprite(*[lambda s, c=c: (s.rect(0, 0, 53, 9, c),) for c in (BLUE, AMBER, RED)],
                  groups=[[(0, 1), (1, 1), (2, 1)]])), D(font(DIGITS, WHITE, True)))
    pack('d', *map(D, build_d()))
    pack('na', D(sprite(lambda s: (s.box(8, 52, 112, 24, 0x202060, 0x8080E0), 64, 64))))
    pack('s', D(sprite(*[lambda s, k=k: (s.ring(58 - 6 * k, 93 - 2 * k, 12 + 12 * k, 4 + 4 * k,
                                                [GOLD, WHITE][k % 2]), 64, 95) for k in range(8)],
                       groups=[[(k, 2) for k in range(8)]])))
    pack('sb', D(sprite(lambda s: (s.rect(0, 0, 128, 119, 0x101850) + s.rect(0, 119, 128, 9, 0x283090), 64, 64))))
    pack('bo', D(build_bo()))
    pack('c', D(sprite(*[lambda s, c=c: (s.box(24, 106, 80, 10, c, WHITE), 64, 111)
                         for c in (0xE0B020, 0xFFE060, 0x707070)])))
    pack('cf', D(font(DIGITS, WHITE, True)))
    pack('mf', D(font(FULL, WHITE, icons=[DOWN, UP, RIGHT, CHEV, DOWN])))
    pack('qu', D(sprite(lambda s: (s.ring(0, 2, 128, 52, GOLD), 0, 2), ([],),
                        *[lambda s, c=c: (s.ring(1, 58, 127, 13, c), 1, 58)
                          for c in (GOLD, WHITE, 0xFF8000, WHITE)])))
    write('endemol.png', flat_png(100, 40, 0x2040A0))
    write('rai.png', flat_png(100, 40, 0x0060A0))
    write('logo.png', flat_png(128, 128, 0xC08000))
    tick = ['........#', '.......##', '#.....##.', '##...##..', '.##.##...', '..###....', '...#.....']
    write('tick.png', png(9, 7, [[int(c == '#') for c in r] for r in tick], [0, 0x20C020]))
    # Silent MIDI: format 0, 96 ticks per quarter, tempo 120 bpm, end of track after 192 ticks = 1 s.
    trk = bytes([0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20, 0x81, 0x40, 0xFF, 0x2F, 0])
    for n in range(13):
        write(str(n), b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk)


if __name__ == '__main__':
    main()
