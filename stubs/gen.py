#!/usr/bin/env python3
"""Data generator for the metro map app: turns the plain text city descriptions in
stubs/cities/ into the app's binary data files (city lists, map headers, tiles) and writes
blank placeholder PNG images. Run from anywhere: python3 stubs/gen.py. The output is the
same byte for byte on every run.

City description format (UTF-8, one statement a line; '#' starts a comment, blank lines
are ignored; numbers first, names last, names may contain spaces; every station name is
unique within its city):

  city <name>                                  city name shown in the city list
  flags <int>                                  city list flags (1 downloadable, 2 overview,
                                               4 routing, 8 byte-indexed tiles, 16 label
                                               boxes highlight any colour)
  map <detailW> <detailH> <overviewW> <overviewH> <tileSize>
  line <id> <RRGGBB> <name>                    ids 1..lineCount; palette index = id + 1
  station <line> <x> <y> <side> <seconds> <name>
                                               in line order; x, y in detail pixels; side
                                               of the label box: right, left, above, below;
                                               seconds = travel time from the previous
                                               station of the line (0 for the first)
  transfer <seconds> <name> | <name> [| <name>...]
                                               one interchange: its nodes are linked
                                               pairwise with this walking time
  bow <edge> <offset> <from> | <to>            segment type 0: the leg is drawn bowed out
                                               towards edge 0..3 (x1, y1, x2, y2) of its
                                               bounding box by offset pixels
  elbow <hv|vh> <from> | <to>                  segment type 1: the leg is drawn horizontal
                                               then vertical (hv) or the reverse (vh)

City number n = index in CITIES. Cities without flag 1 are built into the jar (resources
m<n>, s<n>, <n>_<g>); cities with flag 1 are written as stubs/data/<n>.pmm.
"""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.dirname(HERE)
RES = os.path.join(ROOT, 'src', 'main', 'resources')
DATA = os.path.join(HERE, 'data')
CITIES = ['kyiv', 'minsk', 'novosibirsk']
JAR_CITIES = 2            # the jar's city list holds the first two cities
MAP_VERSION = 1
INK = 0x333333
PNGS = {1: (12, 18), 2: (5, 18), 3: (5, 18), 4: (16, 2), 5: (55, 24), 6: (64, 16),
        7: (120, 12), 9: (8, 18), 12: (102, 21), 14: (48, 48), 15: (12, 12), 17: (15, 15)}


def i32(*values):
    return b''.join(struct.pack('>i', v) for v in values)


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def container(blocks):
    return i32(len(blocks), *[len(b) for b in blocks]) + b''.join(blocks)


def dim(c):
    """30% colour + 70% white, per channel."""
    out = 0
    for shift in (16, 8, 0):
        out |= ((3 * ((c >> shift) & 255) + 7 * 255 + 5) // 10) << shift
    return out


def names(text):
    return [n.strip() for n in text.split('|')]


def load(path):
    c = {'lines': [], 'stations': [], 'transfers': [], 'segments': []}
    with open(path, encoding='utf-8') as f:
        for raw in f:
            text = raw.split('#', 1)[0].strip()
            if not text:
                continue
            key, _, rest = text.partition(' ')
            if key == 'city':
                c['name'] = rest
            elif key == 'flags':
                c['flags'] = int(rest)
            elif key == 'map':
                c['dw'], c['dh'], c['ow'], c['oh'], c['ts'] = map(int, rest.split())
            elif key == 'line':
                lid, rgb, name = rest.split(' ', 2)
                c['lines'].append((int(lid), int(rgb, 16), name))
            elif key == 'station':
                line, x, y, side, secs, name = rest.split(' ', 5)
                c['stations'].append((int(line), int(x), int(y), side, int(secs), name))
            elif key == 'transfer':
                secs, rest = rest.split(' ', 1)
                c['transfers'].append((int(secs), names(rest)))
            elif key == 'bow':
                edge, off, rest = rest.split(' ', 2)
                c['segments'].append(('bow', (int(edge), int(off)), names(rest)))
            elif key == 'elbow':
                kind, rest = rest.split(' ', 1)
                c['segments'].append(('elbow', kind, names(rest)))
            else:
                raise ValueError('%s: unknown statement %r' % (path, text))
    return c


def label_box(name, x, y, side, w, h):
    n = 6 * len(name)
    if side == 'right':
        box = [x + 8, y - 7, x + 8 + n, y + 7]
    elif side == 'left':
        box = [x - 8 - n, y - 7, x - 8, y + 7]
    elif side == 'above':
        box = [x - n // 2, y - 22, x - n // 2 + n, y - 8]
    elif side == 'below':
        box = [x - n // 2, y + 8, x - n // 2 + n, y + 22]
    else:
        raise ValueError('bad label side %r' % side)
    for lo, hi, limit in ((0, 2, w - 1), (1, 3, h - 1)):   # shift inside the map
        if box[lo] < 0:
            box[lo], box[hi] = 0, box[hi] - box[lo]
        if box[hi] > limit:
            box[lo], box[hi] = max(0, box[lo] - (box[hi] - limit)), limit
    return box


def build(c):
    """Works out nodes, links, segments and the leg shapes of a loaded city."""
    assert [l[0] for l in c['lines']] == list(range(1, len(c['lines']) + 1))
    st = c['stations']
    order = sorted(range(len(st)), key=lambda i: (st[i][5], st[i][0]))
    nid = {st[i][5]: k for k, i in enumerate(order)}
    assert len(nid) == len(st), 'station names must be unique'
    nodes = [dict(line=st[i][0], name=st[i][5], x=st[i][1], y=st[i][2], side=st[i][3],
                  transfers=[]) for i in order]
    links, legs = [], {}
    for lid, _, _ in c['lines']:
        prev = None
        for line, x, y, side, secs, name in st:
            if line != lid:
                continue
            if prev is not None:
                assert 60 <= secs <= 180, name
                links.append((nid[prev], nid[name], secs))
                a, b = nodes[nid[prev]], nodes[nid[name]]
                legs[(nid[prev], nid[name])] = [(a['x'], a['y']), (b['x'], b['y'])]
            prev = name
    connectors = []
    for secs, group in c['transfers']:
        assert 150 <= secs <= 300
        ids = [nid[n] for n in group]
        for k, a in enumerate(ids):
            nodes[a]['transfers'] = sorted(set(nodes[a]['transfers']) | set(ids) - {a})
            for b in ids[k + 1:]:
                links.append((a, b, secs))
                connectors.append([(nodes[a]['x'], nodes[a]['y']), (nodes[b]['x'], nodes[b]['y'])])
    segments = []
    for kind, arg, (na, nb) in c['segments']:
        a, b = nid[na], nid[nb]
        key = (a, b) if (a, b) in legs else (b, a)
        assert key in legs, 'segment %s - %s is not a leg of a line' % (na, nb)
        (x1, y1), (x2, y2) = (nodes[a]['x'], nodes[a]['y']), (nodes[b]['x'], nodes[b]['y'])
        if kind == 'bow':
            edge, off = arg
            assert 0 <= edge <= 3 and (off < 0) == (edge < 2) and off != 0
            pts = []
            for i in range(17):
                bulge = off * 4 * i * (16 - i) // 256
                px, py = x1 + (x2 - x1) * i // 16, y1 + (y2 - y1) * i // 16
                pts.append((px + bulge, py) if edge in (0, 2) else (px, py + bulge))
            segments.append(i32(a, b, 0, edge, off))
        else:
            mid = (x2, y1) if arg == 'hv' else (x1, y2)
            pts = [(x1, y1), mid, (x2, y2)]
            parts = []
            for (p, q) in ((pts[0], pts[1]), (pts[1], pts[2])):
                parts += [min(p[0], q[0]) - 4, min(p[1], q[1]) - 4,
                          max(p[0], q[0]) + 4, max(p[1], q[1]) + 4]
            segments.append(i32(a, b, 1, 2, *parts))
        legs[key] = pts
    return nodes, links, segments, legs, connectors


def header(c, nodes, links, segments):
    colours = [0xFFFFFF, INK] + [rgb for _, rgb, _ in c['lines']]
    out = [i32(2 * len(colours), *colours), i32(*([0xFFFFFF] + [dim(x) for x in colours[1:]])),
           i32(MAP_VERSION, c['ts'], len(c['lines']))]
    out += [i32(lid) + utf(name) for lid, _, name in c['lines']]
    out.append(i32(len(nodes)))
    for n in nodes:
        box = label_box(n['name'], n['x'], n['y'], n['side'], c['dw'], c['dh'])
        out.append(i32(n['line']) + utf(n['name']) + i32(n['x'], n['y'], *box) +
                   i32(len(n['transfers']), *n['transfers']))
    out.append(i32(len(links)) + b''.join(i32(*l) for l in links))
    out.append(i32(len(segments)) + b''.join(segments))
    return b''.join(out)


def draw(c, nodes, legs, connectors, w, h, detail):
    """The map picture at one scale as a bytearray of palette indices."""
    pix = bytearray(w * h)

    def sc(p):
        return (p[0] * w // c['dw'], p[1] * h // c['dh'])

    def disc(cx, cy, r, colour):
        for dy in range(-r, r + 1):
            for dx in range(-r, r + 1):
                if dx * dx + dy * dy <= r * r + r and 0 <= cx + dx < w and 0 <= cy + dy < h:
                    pix[(cy + dy) * w + cx + dx] = colour

    def stroke(points, r, colour):
        pts = [sc(p) for p in points]
        for (x1, y1), (x2, y2) in zip(pts, pts[1:]):
            steps = max(abs(x2 - x1), abs(y2 - y1), 1)
            for i in range(steps + 1):
                disc(x1 + (2 * (x2 - x1) * i + steps) // (2 * steps),
                     y1 + (2 * (y2 - y1) * i + steps) // (2 * steps), r, colour)

    for (a, b) in sorted(legs):
        stroke(legs[(a, b)], 2 if detail else 1, nodes[a]['line'] + 1)
    for points in connectors:
        stroke(points, 1 if detail else 0, 1)
    for n in nodes:
        x, y = sc((n['x'], n['y']))
        disc(x, y, 5 if detail else 3, n['line'] + 1)
    return pix


def tiles(c, pix, w, h):
    ts, out = c['ts'], []
    assert w % ts == 0 and h % ts == 0 and ts <= 127
    for ty in range(h // ts):
        for tx in range(w // ts):
            data = b''.join(pix[(ty * ts + y) * w + tx * ts:(ty * ts + y) * w + tx * ts + ts]
                            for y in range(ts))
            if not c['flags'] & 8:
                data += b'\0' * (len(data) % 2)
                data = bytes((data[i] << 4) | data[i + 1] for i in range(0, len(data), 2))
            out.append(bytes([ts, ts]) + data)
    return out


def city_blocks(c):
    nodes, links, segments, legs, connectors = build(c)
    blocks = [header(c, nodes, links, segments)]
    over = tiles(c, draw(c, nodes, legs, connectors, c['ow'], c['oh'], False), c['ow'], c['oh'])
    det = tiles(c, draw(c, nodes, legs, connectors, c['dw'], c['dh'], True), c['dw'], c['dh'])
    blocks.append(container(over))
    blocks += [container(det[g:g + 25]) for g in range(0, len(det), 25)]
    print('%s: %d nodes, %d links, %d segments, %d detail + %d overview tiles' % (
        c['name'], len(nodes), len(links), len(segments), len(det), len(over)))
    return blocks


def city_list(version, cities):
    out = [i32(version, len(cities))]
    for c in cities:
        out.append(utf(c['name']) + i32(c['flags'], c['dw'], c['dh'], c['ow'], c['oh']))
    return b''.join(out)


def png(w, h):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = (b'\0' + b'\0' * 4 * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0)) +
            chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def write(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def main():
    cities = [load(os.path.join(HERE, 'cities', name + '.txt')) for name in CITIES]
    write(os.path.join(RES, 'list.dat'), city_list(1, cities[:JAR_CITIES]))
    write(os.path.join(DATA, 'list.dat'), city_list(2, cities))
    for n, c in enumerate(cities):
        blocks = city_blocks(c)
        if c['flags'] & 1:
            write(os.path.join(DATA, '%d.pmm' % n), container(blocks))
            continue
        for old in os.listdir(RES):       # drop tile groups left from an earlier, larger map
            if old.startswith('%d_' % n):
                os.remove(os.path.join(RES, old))
        write(os.path.join(RES, 'm%d' % n), blocks[0])
        write(os.path.join(RES, 's%d' % n), blocks[1])
        for g, block in enumerate(blocks[2:]):
            write(os.path.join(RES, '%d_%d' % (n, g)), block)
    for k, (w, h) in sorted(PNGS.items()):
        write(os.path.join(RES, '%d.png' % k), png(w, h))


if __name__ == '__main__':
    main()
