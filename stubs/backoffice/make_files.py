# Makes the binary files of the stand-in back office's data folder (data/files): solid-colour
# placeholder PNGs (one plain shape each, distinct colours) and map.kmz (doc.kml + icon.png).
# Run from this folder: python3 make_files.py
import colorsys, struct, zipfile, zlib

def png(size, rgb, shape):
    rows = []
    for y in range(size):
        row = b"\0"
        for x in range(size):
            u, v = (x + 0.5) / size - 0.5, (y + 0.5) / size - 0.5
            inside = {"square": max(abs(u), abs(v)) < 0.42, "circle": u * u + v * v < 0.18,
                      "diamond": abs(u) + abs(v) < 0.45, "triangle": v > -0.42 and v < 0.42 and abs(u) < (v + 0.42) * 0.6,
                      "full": True}[shape]
            row += bytes(rgb) + (b"\xff" if inside else b"\0")
        rows.append(row)
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(b"".join(rows), 9)) + chunk(b"IEND", b""))

names = ["background", "splash", "default", "info", "hours", "beacon", "marker", "n1", "n2", "e1", "e2", "e3",
         "p1", "p2", "p3", "i_info", "i_map", "i_photos", "i_photo", "RessourcesManagement-p1", "i_news",
         "i_list", "i_multi", "i_rss", "i_schedule", "i_text", "i_web", "i_kml", "i_kmz", "i_fb"]
shapes = ["square", "circle", "diamond", "triangle"]
for i, name in enumerate(names):
    rgb = [int(c * 255) for c in colorsys.hsv_to_rgb(i / len(names), 0.8, 0.9)]
    shape = "full" if name in ("background", "splash") else shapes[i % 4]
    open("data/files/%s.png" % name, "wb").write(png(32, rgb, shape))
    if name[0] == "p" and name[1:].isdigit():
        open("data/files/%s_full.png" % name, "wb").write(png(64, rgb, shape))

doc = """<?xml version="1.0" encoding="UTF-8"?>
<kml xmlns="http://www.opengis.net/kml/2.2"><Document><name>Parcours</name>
<Style id="stop"><IconStyle><scale>0.8</scale><Icon><href>icon.png</href></Icon></IconStyle></Style>
<StyleMap id="stopMap"><Pair><key>normal</key><Style><IconStyle><Icon><href>icon.png</href></Icon></IconStyle></Style></Pair><Pair><key>highlight</key><styleUrl>#stop</styleUrl></Pair></StyleMap>
<Style id="route"><LineStyle><color>ffff7f00</color><width>3</width></LineStyle></Style>
<Style id="area"><PolyStyle><color>7f0000ff</color><outline>0</outline></PolyStyle></Style>
<Placemark><name>Départ</name><description>Gare</description><styleUrl>#stopMap</styleUrl><Point><coordinates>5.7146,45.1913,0</coordinates></Point></Placemark>
<Placemark><name>Arrivée</name><styleUrl>#stop</styleUrl><Point><coordinates>5.7245,45.1885,0</coordinates></Point></Placemark>
<Placemark><name>Navette</name><styleUrl>#route</styleUrl><LineString><coordinates>5.7146,45.1913,0 5.7200,45.1900,0 5.7245,45.1885,0</coordinates></LineString></Placemark>
<Placemark><name>Zone piétonne</name><styleUrl>#area</styleUrl><Polygon><outerBoundaryIs><LinearRing><coordinates>5.7190,45.1905,0 5.7215,45.1905,0 5.7215,45.1892,0 5.7190,45.1905,0</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark>
</Document></kml>
"""
with zipfile.ZipFile("data/files/map.kmz", "w", zipfile.ZIP_DEFLATED) as z:
    z.writestr("doc.kml", doc)
    z.writestr("icon.png", png(32, (255, 127, 0), "circle"))
