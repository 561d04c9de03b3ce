#!/usr/bin/env python3
"""Builds the .str string tables in src/main/resources from the .txt files here
(line k = entry k) and generates the quiz table minigame_3.str.
.str format: u16 LE count, then per string u16 LE length + Latin-1 bytes."""
import os
import random
import struct

from make_art import ACCENT, GL

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')
CHARS = set("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 '!,.?&:/\u00a3\u00a9@_*#-[]()\"\u00c0\u00c8\u00d9\u00cc\u00d2^")


def width(s):
    """Pixel width in the game's pixel font (make_art.py): a glyph is one column wider than it
    draws, a space is 3."""
    return sum(GL[ACCENT.get(c, c)][0] + 1 if ACCENT.get(c, c) in GL else 3 for c in s)


def wrap(s, w):
    """Line count as BitmapFont.wrapText gives it."""
    n = 0
    for p in s.split('^'):
        line = ''
        for word in p.split(' '):
            j = word if not line else line + ' ' + word
            if line and width(j) > w:
                n, line = n + 1, word
            else:
                line = j
        n += 1
    return n


def write(name, table):
    out = [struct.pack('<H', len(table))]
    for s in table:
        bad = set(s.replace('%S', '').replace('%N', '')) - CHARS
        assert not bad, (name, s, bad)
        out.append(struct.pack('<H', len(s)) + s.encode('latin-1'))
    with open(os.path.join(OUT, name + '.str'), 'wb') as f:
        f.write(b''.join(out))
    print(name + '.str', len(table))


def read(name):
    with open(os.path.join(HERE, name + '.txt'), encoding='utf-8') as f:
        lines = f.read().split('\n')
    if lines[-1] == '':
        lines.pop()
    return [s.rstrip('\r') for s in lines]


R = random.Random(7)


def answers(right, step, fmt=str):
    """Four distinct positive answers; returns them and the 1-based right position."""
    opts = {right}
    while len(opts) < 4:
        v = right + step * R.choice([-3, -2, -1, 1, 2, 3])
        if v > 0:
            opts.add(v)
    opts = sorted(opts, key=lambda v: R.random())
    return [fmt(v) for v in opts], opts.index(right) + 1


def pound(v):
    return '\u00a3%d' % v


def seq(step):
    a = R.randint(1, 30)
    return 'WHAT NUMBER COMES NEXT: %s?' % ', '.join(str(a + i * step) for i in range(4)), a + 4 * step


SHAPES = [('TRIANGLE', 3), ('SQUARE', 4), ('PENTAGON', 5), ('HEXAGON', 6), ('OCTAGON', 8)]


def easy():
    k = R.randint(0, 7)
    if k == 0:
        a, b = R.randint(2, 40), R.randint(2, 40)
        return 'WHAT IS %d PLUS %d?' % (a, b), answers(a + b, R.choice([1, 2, 10]))
    if k == 1:
        a = R.randint(12, 60)
        b = R.randint(2, a - 2)
        return 'WHAT IS %d MINUS %d?' % (a, b), answers(a - b, R.choice([1, 2]))
    if k == 2:
        a, b = R.randint(2, 9), R.randint(2, 5)
        return 'WHAT IS %d X %d?' % (a, b), answers(a * b, R.choice([1, a]))
    if k == 3:
        n = R.randint(2, 10)
        return 'HOW MANY DAYS ARE IN %d WEEKS?' % n, answers(7 * n, R.choice([1, 7]))
    if k == 4:
        q, r = seq(R.randint(2, 5))
        return q, answers(r, 1)
    if k == 5:
        n = R.randint(6, 49)
        return 'WHAT IS DOUBLE %d?' % n, answers(2 * n, 2)
    if k == 6:
        s, n = R.choice(SHAPES)
        return 'HOW MANY SIDES DOES A %s HAVE?' % s, answers(n, 1)
    n = R.randint(1, 9)
    return 'HOW MANY 10P COINS MAKE \u00a3%d?' % n, answers(10 * n, R.choice([1, 5, 10]))


def medium():
    k = R.randint(0, 7)
    if k == 0:
        a, b = R.randint(6, 12), R.randint(6, 12)
        return 'WHAT IS %d X %d?' % (a, b), answers(a * b, R.choice([1, 2, a]))
    if k == 1:
        n = 2 * R.randint(15, 99)
        return 'WHAT IS HALF OF %d?' % n, answers(n // 2, R.choice([1, 2, 5]))
    if k == 2:
        n = R.randint(2, 9)
        return 'HOW MANY MINUTES ARE IN %d HOURS?' % n, answers(60 * n, R.choice([10, 30, 60]))
    if k == 3:
        b, q = R.randint(3, 9), R.randint(4, 12)
        return 'WHAT IS %d DIVIDED BY %d?' % (b * q, b), answers(q, 1)
    if k == 4:
        a, b = R.randint(100, 300), R.randint(20, 99)
        return 'WHAT IS %d MINUS %d?' % (a, b), answers(a - b, R.choice([1, 10]))
    if k == 5:
        n = R.randint(2, 10)
        return 'HOW MANY 20P COINS MAKE \u00a3%d?' % n, answers(5 * n, R.choice([1, 5]))
    if k == 6:
        n = R.randint(2, 9)
        return 'HOW MANY MONTHS ARE IN %d YEARS?' % n, answers(12 * n, R.choice([1, 2, 12]))
    q, r = seq(R.randint(6, 12))
    return q, answers(r, R.choice([1, 2]))


def hard():
    k = R.randint(0, 6)
    if k == 0:
        a, b = R.randint(13, 25), R.randint(3, 9)
        return 'WHAT IS %d X %d?' % (a, b), answers(a * b, R.choice([1, 2, 10]))
    if k == 1:
        n = R.randint(11, 20)
        return 'WHAT IS %d X %d?' % (n, n), answers(n * n, R.choice([1, 10, n]))
    if k == 2:
        p = R.choice([10, 20, 25, 50, 75])
        m = R.choice([40, 80, 120, 200, 240, 300, 400, 600, 800, 1000])
        return 'WHAT IS %d PER CENT OF %d?' % (p, m), answers(p * m // 100, R.choice([2, 5, 10]))
    if k == 3:
        n = R.randint(2, 12)
        return 'HOW MANY SECONDS ARE IN %d MINUTES?' % n, answers(60 * n, R.choice([10, 60]))
    if k == 4:
        m = 400 * R.randint(2, 60)
        d, w = R.choice([(2, 'HALF'), (4, 'A QUARTER')])
        return ('THE BANKER OFFERS %s OF \u00a3%d. HOW MUCH IS THAT?' % (w, m),
                answers(m // d, 100, pound))
    if k == 5:
        b, q = R.randint(11, 19), R.randint(6, 15)
        return 'WHAT IS %d DIVIDED BY %d?' % (b * q, b), answers(q, 1)
    n = R.randint(2, 9)
    return 'HOW MANY HOURS ARE IN %d DAYS?' % n, answers(24 * n, R.choice([1, 2, 24]))


def pool(make, count):
    seen, out = set(), []
    while len(out) < count:
        q, (ans, right) = make()
        if q in seen:
            continue
        assert wrap(q, 126) <= 3 and all(len(a) <= 20 for a in ans), q
        seen.add(q)
        out.append([q] + ans + [str(right)])
    return out


def quiz():
    t = [''] * 1221
    for make, count, per, col0 in ((easy, 80, 10, 0), (medium, 64, 8, 10), (hard, 56, 7, 18)):
        for v, e in enumerate(pool(make, count)):
            base, c = v // per * 150, col0 + v % per
            t[base + c] = e[0]
            t[base + 25 + 5 * c:base + 30 + 5 * c] = e[1:]
    t[1200] = ('WELL DONE! YOU PASSED THE QUIZ. THE BOXES ARE LINED UP '
               'AND THE BANKER IS WAITING FOR YOU.')
    tips = ['TAKE YOUR TIME AND TRY AGAIN!', 'READ EACH QUESTION WITH CARE.',
            'SO CLOSE! HAVE ANOTHER GO.', 'THE BANKER SAYS: BETTER LUCK NEXT TIME!',
            'EVERY EXPERT WAS ONCE A BEGINNER. TRY AGAIN!']
    for n in range(1, 21):
        t[1200 + n] = 'TOO MANY WRONG ANSWERS. LEVEL %d IS NOT CLEARED YET. %s' % (n, tips[n % 5])
    assert all(t)
    return t


def main():
    os.makedirs(OUT, exist_ok=True)
    s = read('strings_3')
    assert len(s) == 211 and s[208] == 'QUESTION ' and ', ' in s[45]
    # The intro (messages 62-69) wraps at 110 px and pages hold 3 lines; it shows one page each.
    assert all(wrap(s[i], 110) <= 3 for i in range(62, 70)), 'an intro message needs two pages'
    write('strings_3', s)
    for name in ('aboutmaster_3', 'aboutport_3'):
        a = read(name)
        assert len(a) == 34 and all(width(x) <= 124 for x in a), name
        write(name, a)
    write('introminigame_3', read('introminigame_3'))
    write('minigame_3', quiz())


if __name__ == '__main__':
    main()
