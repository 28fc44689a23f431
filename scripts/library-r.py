#!/usr/bin/env python3
"""Writes R.java for each AAR library, as Android's build does: the library's own symbols
(its R.txt) with the ids that the app's aapt run gave them (target/r-txt/R.txt).
Usage: library-r.py <target dir> <package that aapt already wrote>..."""
import os, re, sys

target, skip = sys.argv[1], set(sys.argv[2:])
app = {}
for line in open(os.path.join(target, 'r-txt', 'R.txt')):
    kind, rtype, name, value = line.rstrip('\n').split(' ', 3)
    app[(rtype, name)] = (kind, value)

for lib in sorted(os.listdir(os.path.join(target, 'aar'))):
    folder = os.path.join(target, 'aar', lib)
    symbols = os.path.join(folder, 'R.txt')
    if not os.path.isfile(symbols) or os.path.getsize(symbols) == 0:
        continue
    package = re.search(r'package="([^"]+)"', open(os.path.join(folder, 'AndroidManifest.xml')).read()).group(1)
    if package in skip:
        continue
    skip.add(package)
    classes = {}
    for line in open(symbols):
        parts = line.rstrip('\n').split(' ', 3)
        if len(parts) < 4 or (parts[1], parts[2]) not in app:
            continue
        kind, value = app[(parts[1], parts[2])]
        if kind == 'int[]':
            field = '        public static final int[] %s = %s;' % (parts[2], value)
        else:
            field = '        public static final int %s = %s;' % (parts[2], value)
        classes.setdefault(parts[1], []).append(field)
    out = os.path.join(target, 'generated-sources', 'r', *package.split('.'))
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, 'R.java'), 'w') as f:
        f.write('package %s;\n\npublic final class R {\n' % package)
        for rtype, fields in sorted(classes.items()):
            f.write('    public static final class %s {\n%s\n    }\n' % (rtype, '\n'.join(fields)))
        f.write('}\n')
