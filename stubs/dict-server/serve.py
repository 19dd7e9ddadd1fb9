#!/usr/bin/env python3
"""Stand-in for the dictionary server: a small working replacement of the static file server
that serves the dictionary archive envn3.zip.

It builds envn3.zip (envn68k.dict and vnen.dict, SQLite files with
tb_dictionary(id INTEGER PRIMARY KEY, word TEXT, content BLOB) at user_version 1) from the
sample dictionaries en-vn.txt and vn-en.txt beside it, then hands the serving on to Python's
http.server on 127.0.0.1:8765, the port of the app's dicts_url setting.
"""
import os, sqlite3, sys, zipfile

here = os.path.dirname(os.path.abspath(__file__))
out = os.path.join(here, "out")


def build_dict(source, target):
    with open(os.path.join(here, source), encoding="utf-8") as f:
        rows = sorted(line.rstrip("\n").split("\t", 1) for line in f
                      if line.strip() and not line.startswith("#"))
    if os.path.exists(target):
        os.remove(target)
    db = sqlite3.connect(target)
    db.execute("CREATE TABLE tb_dictionary (id INTEGER PRIMARY KEY, word TEXT, content BLOB)")
    db.executemany("INSERT INTO tb_dictionary (id, word, content) VALUES (?, ?, ?)",
                   [(i + 1, word, content.encode("utf-8")) for i, (word, content) in enumerate(rows)])
    db.execute("PRAGMA user_version = 1")
    db.commit()
    db.close()


os.makedirs(out, exist_ok=True)
with zipfile.ZipFile(os.path.join(out, "envn3.zip"), "w", zipfile.ZIP_DEFLATED) as archive:
    for source, name in (("en-vn.txt", "envn68k.dict"), ("vn-en.txt", "vnen.dict")):
        path = os.path.join(out, name)
        build_dict(source, path)
        archive.write(path, name)
        os.remove(path)
sys.stdout.flush()
os.execvp(sys.executable, [sys.executable, "-m", "http.server", "8765",
                           "--bind", "127.0.0.1", "--directory", out])
