#!/usr/bin/env python3
"""Checks the [5] resources after a build (`mvn -q test`), from the worktree root:
- every R.<type>.<name> that the launcher/organizer (com/nortetia/**), push-message
  (com/galvalia/screenshare/gcm/**) and browser (premium/**, browser/**; ss_service_* left out)
  code uses is in the generated com/nortetia/screensharesuite/R.java (one resource table);
- every id pinned in res/values/public_browser.xml equals the one the given
  suite/browser/R.java holds, and the generated R gives it that id.
Prints what is wrong and exits 1, else prints a summary and exits 0."""
import os
import re
import sys

JAVA = 'src/main/java/'
GEN_R = 'target/generated-sources/r/com/nortetia/screensharesuite/R.java'
BROWSER_R = JAVA + 'com/galvalia/screenshare/suite/browser/R.java'
PINS = 'src/main/res/values/public_browser.xml'
AREAS = ['com/nortetia', 'com/galvalia/screenshare/gcm',
         'com/galvalia/screenshare/premium', 'com/galvalia/screenshare/browser']
REF = re.compile(r'(?<![\w.])((?:\w+\.)*)R\.([a-z]+)\.(\w+)')


def parse_r(path):
    ids, kind = {}, None
    for line in open(path):
        m = re.search(r'class (\w+) \{', line)
        if m:
            kind = m.group(1)
            continue
        m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+);', line)
        if m and kind:
            ids[kind + '.' + m.group(1)] = int(m.group(2), 16)
    return ids


def code_refs():
    refs = {}
    for area in AREAS:
        for folder, _, files in os.walk(JAVA + area):
            for name in files:
                if not name.endswith('.java'):
                    continue
                path = os.path.join(folder, name)
                for m in REF.finditer(open(path, encoding='utf-8', errors='replace').read()):
                    if m.group(1).startswith('android.') or m.group(3).startswith('ss_service_'):
                        continue
                    refs.setdefault(m.group(2) + '.' + m.group(3), path)
    return refs


def main():
    if not os.path.exists(GEN_R):
        print('missing %s: run mvn -q test first' % GEN_R)
        return 1
    gen, given = parse_r(GEN_R), parse_r(BROWSER_R)
    bad = []
    refs = code_refs()
    for key, path in sorted(refs.items()):
        if key not in gen:
            bad.append('not in generated R: R.%s (%s)' % (key, path))
    pins = re.findall(r'<public type="(\w+)" name="(\w+)" id="(0x[0-9a-fA-F]+)"', open(PINS).read())
    for kind, name, value in pins:
        key = kind + '.' + name
        if given.get(key) != int(value, 16):
            bad.append('pin %s=%s differs from suite/browser/R.java (%s)' % (key, value, given.get(key)))
        if gen.get(key) != int(value, 16):
            bad.append('generated R gives %s %s, pinned %s' % (key, gen.get(key), value))
    for line in bad:
        print(line)
    print('%d code references, %d pins checked, %d problems' % (len(refs), len(pins), len(bad)))
    return 1 if bad else 0


if __name__ == '__main__':
    sys.exit(main())
