#!/usr/bin/env python3
"""Stand-in for the metro map app's map/update server (mobile.metro.example), used only for
local runs and tests. The emulator reaches it as an HTTP proxy (-Dhttp.proxyHost=127.0.0.1
-Dhttp.proxyPort=PORT), so request lines carry full URLs; plain paths work too.

  /metro/startup/?app_version=V&app_platform=P[&uuid=U&runs=R&tracks=T&clid=C]
                      startup XML (windows-1251) built from the settings file, which is
                      read again on every request
  /maps/list.dat      the data folder's list.dat
  /maps/<n>.pmm       the data folder's <n>.pmm
  anything else       404

Usage: python3 stubs/server.py [--port 8080] [--data stubs/data]
                               [--settings stubs/server.json] [--log FILE]
"""
import argparse
import json
import os
import re
import sys
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit
from xml.sax.saxutils import escape

HERE = os.path.dirname(os.path.abspath(__file__))
LOCK = threading.Lock()


def xml(text):
    return escape(str(text), {'"': '&quot;'})


def startup_xml(settings, uid):
    news = settings.get('news', {})
    return ('<?xml version="1.0" encoding="windows-1251"?><startup>'
            '<app cur_app_version="%s" min_app_version="%s">%s</app>'
            '<changelog>%s</changelog><uuid>%s</uuid><news id="%s" url="%s">%s</news></startup>' % (
                xml(settings['cur_app_version']), xml(settings['min_app_version']),
                xml(settings.get('app_text', '')), xml(settings.get('changelog', '')), xml(uid),
                xml(news.get('id', 0)), xml(news.get('url', '')), xml(news.get('text', ''))))


class Handler(BaseHTTPRequestHandler):
    server_version = 'MetroStub/1'

    def log_message(self, fmt, *args):
        line = '%s %s' % (self.log_date_time_string(), fmt % args)
        with LOCK:
            print(line, file=sys.stderr, flush=True)
            if self.server.log_file:
                with open(self.server.log_file, 'a', encoding='utf-8') as f:
                    f.write(line + '\n')

    def reply(self, code, body, ctype='application/octet-stream'):
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.send_header('Connection', 'close')
        self.end_headers()
        self.wfile.write(body)

    def send_file(self, name):
        path = os.path.join(self.server.data, name)
        if not os.path.isfile(path):
            return self.reply(404, b'not found\n', 'text/plain')
        with open(path, 'rb') as f:
            self.reply(200, f.read())

    def do_GET(self):
        parts = urlsplit(self.path)
        path, query = parts.path, parse_qs(parts.query)
        pmm = re.fullmatch(r'/maps/(\d+)\.pmm', path)
        if path.rstrip('/') == '/metro/startup':
            arg = lambda k: query.get(k, [''])[0]
            uid = arg('uuid') or uuid.uuid4().hex
            self.log_message('startup app_version=%s app_platform=%s uuid=%s runs=%s tracks=%s clid=%s',
                             *[arg(k) or '-' for k in ('app_version', 'app_platform')],
                             arg('uuid') or 'new', *[arg(k) or '-' for k in ('runs', 'tracks', 'clid')])
            with open(self.server.settings, encoding='utf-8') as f:
                settings = json.load(f)
            body = startup_xml(settings, uid).encode('cp1251', 'xmlcharrefreplace')
            self.reply(200, body, 'text/xml; charset=windows-1251')
        elif path == '/maps/list.dat':
            self.send_file('list.dat')
        elif pmm:
            self.send_file('%d.pmm' % int(pmm.group(1)))
        else:
            self.reply(404, b'not found\n', 'text/plain')


def main():
    ap = argparse.ArgumentParser(description='Stand-in for the metro map app server.')
    ap.add_argument('--port', type=int, default=8080)
    ap.add_argument('--data', default=os.path.join(HERE, 'data'))
    ap.add_argument('--settings', default=os.path.join(HERE, 'server.json'))
    ap.add_argument('--log', default=None)
    args = ap.parse_args()
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    server.data, server.settings, server.log_file = args.data, args.settings, args.log
    server.daemon_threads = True
    print('serving %s on 127.0.0.1:%d' % (args.data, server.server_port), file=sys.stderr, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    server.server_close()


if __name__ == '__main__':
    main()
