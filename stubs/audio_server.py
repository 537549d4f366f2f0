#!/usr/bin/env python3
"""Stand-in for the app's audio server: serves placeholder tracks (one-second tones, WAV) over
HTTP on this machine, at the address the playlist arrays name (http://127.0.0.1:8765/trackN.wav).
Usage: python3 stubs/audio_server.py
"""
import functools, http.server, math, os, struct, tempfile, wave

port = 8765
folder = tempfile.mkdtemp(prefix="audio-server-")
for number, hertz in ((1, 220), (2, 440), (3, 880)):
    with wave.open(os.path.join(folder, f"track{number}.wav"), "wb") as track:
        track.setnchannels(1)
        track.setsampwidth(2)
        track.setframerate(8000)
        track.writeframes(b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * hertz * i / 8000)))
                                   for i in range(8000)))
handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=folder)
print(f"serving placeholder tracks from {folder} on http://127.0.0.1:{port}/", flush=True)
http.server.ThreadingHTTPServer(("127.0.0.1", port), handler).serve_forever()
