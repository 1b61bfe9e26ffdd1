#!/usr/bin/env python3
"""A stand-in for the place-search web API that store/Places.kt asks, for runs on this machine,
which cannot reach the real one. It answers GET /api/?q=…&limit=…&lat=…&lon=… with a GeoJSON
FeatureCollection in the form Places.kt reads, searching places.csv beside this file: a place
matches when every word of q is in its name, street or town; with lat and lon the nearest come
first. Only the standard library is used.

    python3 stubs/places/server.py [--port 2322]    (--port 0 takes a free port)

It prints its address (http://127.0.0.1:PORT/api/) on its first line; point the app at it with
the system property places.url set to that address.
"""
import argparse
import csv
import json
import math
import os
import re
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "places.csv"), encoding="utf-8") as f:
    PLACES = list(csv.DictReader(f))


def words(text):
    """Lowercase words without apostrophes: "King's Cross" gives ["kings", "cross"]."""
    return re.sub(r"['\u2019]", "", text.lower()).split()


def metres(row, lat, lon):
    """Haversine distance from the point to the place."""
    p1, p2 = math.radians(lat), math.radians(float(row["lat"]))
    a = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(float(row["lon"]) - lon) / 2) ** 2
    return 6371e3 * 2 * math.atan2(math.sqrt(a), math.sqrt(1 - a))


def search(q, limit, lat=None, lon=None):
    wanted = words(q)
    found = [row for row in PLACES if wanted and all(
        any(w in field for field in (" ".join(words(row[k])) for k in ("name", "street", "city"))) for w in wanted)]
    if lat is not None and lon is not None:
        found.sort(key=lambda row: metres(row, lat, lon))
    return {"type": "FeatureCollection", "features": [{
        "type": "Feature",
        "geometry": {"type": "Point", "coordinates": [float(row["lon"]), float(row["lat"])]},
        "properties": dict({k: v for k, v in row.items() if v and k not in ("lat", "lon")}, osm_type="N", osm_id=int(row["osm_id"])),
    } for row in found[:limit]]}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        if url.path.rstrip("/") != "/api":
            self.send_error(404)
            return
        args = {k: v[0] for k, v in parse_qs(url.query).items()}
        try:
            point = (float(args["lat"]), float(args["lon"])) if "lat" in args and "lon" in args else (None, None)
            body = json.dumps(search(args.get("q", ""), int(args.get("limit", "10")), *point)).encode()
        except ValueError:
            self.send_error(400)
            return
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=2322)
    server = ThreadingHTTPServer(("127.0.0.1", parser.parse_args().port), Handler)
    print(f"http://127.0.0.1:{server.server_address[1]}/api/", flush=True)
    server.serve_forever()
