#!/usr/bin/env python3
"""The Android part of the Maven build (generate-sources), run as: android_build.py <build dir>.

maven-dependency-plugin copies the AARs to <build dir>/aars. This script unpacks their classes into
<build dir>/classes, links their resources with src/main/res through Debian's aapt2 against Debian's
framework-res.apk (API 29), keeps every id of the committed R classes (--stable-ids), writes each
library's R class from its R.txt and writes Robolectric's test_config.properties.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.abspath(sys.argv[1])
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
PACKAGE = 'com.app.campusconnect'
MANIFEST = os.path.join(ROOT, 'src/main/AndroidManifest.xml')
# Committed R classes: compiled as they are, so no R is written for these packages.
COMMITTED_R = {PACKAGE: 'src/main/java/com/app/campusconnect/R.java',
               'androidx.fragment': 'src/main/java/androidx/fragment/R.java',
               'androidx.swiperefreshlayout': 'src/main/java/androidx/swiperefreshlayout/R.java'}
LSTAR = 0x01010647  # android.R.attr.lStar (API 31): framework-res of API 29 lacks it


def run(*cmd):
    subprocess.run(cmd, check=True)


def patch_res(res):
    """Makes a library's res readable by aapt2 2.19 against API 29."""
    for d in glob.glob(os.path.join(res, '*')):
        m = re.search(r'-v(\d+)$', d)
        if m and int(m.group(1)) >= 31:
            shutil.rmtree(d)
    files = glob.glob(os.path.join(res, '*', '*.xml'))
    macro = re.compile(r'\s*<macro name="([^"]+)">([^<]*)</macro>')
    macros = {}
    for f in files:
        macros.update(macro.findall(open(f, encoding='utf-8').read()))
    for f in files:
        text = open(f, encoding='utf-8').read()
        new = macro.sub('', text).replace('<attr name="android:lStar"/>', '')
        while '@macro/' in new:
            new = re.sub(r'@macro/(\w+)', lambda m: macros[m.group(1)], new)
        if new != text:
            open(f, 'w', encoding='utf-8').write(new)


def unpack(aar):
    """Unpacks one AAR (once), its classes into the classes folder; returns (folder, package)."""
    dest = os.path.join(OUT, 'aar', os.path.basename(aar)[:-4])
    if not os.path.isdir(dest):
        with zipfile.ZipFile(aar) as z:
            z.extractall(dest)
        if os.path.isdir(os.path.join(dest, 'res')):
            patch_res(os.path.join(dest, 'res'))
        for jar in [os.path.join(dest, 'classes.jar')] + glob.glob(os.path.join(dest, 'libs', '*.jar')):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(os.path.join(OUT, 'classes'),
                                 [n for n in z.namelist() if not n.startswith('META-INF')])
    package = re.search(r'package="([^"]+)"', open(os.path.join(dest, 'AndroidManifest.xml')).read()).group(1)
    return dest, package


def stable_ids():
    """Lines `package:type/name = 0x7f...` for every id in the committed R classes."""
    lines = []
    for path in COMMITTED_R.values():
        kind = None
        for line in open(os.path.join(ROOT, path)):
            m = re.search(r'static final class (\w+)', line)
            if m:
                kind = m.group(1)
                continue
            m = re.search(r'\b(\w+) = (0x[0-9a-fA-F]+|\d+);', line)
            if m and kind != 'styleable':
                name = m.group(1).replace('_', '.') if kind == 'style' else m.group(1)
                lines.append('%s:%s/%s = 0x%08x' % (PACKAGE, kind, name, int(m.group(2), 0)))
    path = os.path.join(OUT, 'stable-ids.txt')
    open(path, 'w').write('\n'.join(lines) + '\n')
    return path


def read_symbols(path):
    """R.txt as {(type, name): value}, arrays as lists of ints."""
    symbols = {}
    for line in open(path):
        m = re.match(r'int(\[\])? (\w+) (\w+) (.*)', line.strip())
        if m:
            value = m.group(4)
            symbols[(m.group(2), m.group(3))] = ([int(v, 0) for v in re.findall(r'0x[0-9a-fA-F]+', value)]
                                                 if m.group(1) else int(value, 0))
    return symbols


def write_r(package, library_symbols, final):
    """The library's R class: its R.txt names with the values of the one linked table."""
    # A styleable that lost its android:lStar attr for aapt2 gets it back here (sorted by id).
    arrays = {}
    for (kind, name), value in library_symbols.items():
        if kind == 'styleable' and isinstance(value, list):
            array = list(final.get(('styleable', name), []))
            if ('styleable', name + '_android_lStar') in library_symbols and LSTAR not in array:
                array = sorted(array + [LSTAR])
            arrays[name] = array
    classes = {}
    for (kind, name), value in sorted(library_symbols.items()):
        if isinstance(value, list):
            field = 'public static int[] %s = {%s};' % (name, ', '.join('0x%08x' % v for v in arrays[name]))
        elif kind == 'styleable':
            array_name = max((a for a in arrays if name.startswith(a + '_')), key=len)
            original = final.get(('styleable', array_name), [])
            index = final.get((kind, name))
            if index is None and not name.endswith('_android_lStar'):
                continue  # an attr of another version of the library, which the table lacks
            attr = LSTAR if index is None else original[index]
            field = 'public static final int %s = %d;' % (name, arrays[array_name].index(attr))
        else:
            field = 'public static final int %s = 0x%08x;' % (name, final.get((kind, name), 0))
        classes.setdefault(kind, []).append(field)
    body = ''.join('    public static final class %s {\n%s    }\n' % (kind, ''.join('        %s\n' % f for f in fields))
                   for kind, fields in classes.items())
    folder = os.path.join(OUT, 'generated-sources', 'r', *package.split('.'))
    os.makedirs(folder, exist_ok=True)
    open(os.path.join(folder, 'R.java'), 'w').write('package %s;\n\npublic final class R {\n%s}\n' % (package, body))


def main():
    flats = os.path.join(OUT, 'flat')
    os.makedirs(flats, exist_ok=True)
    libraries = []
    for aar in sorted(glob.glob(os.path.join(OUT, 'aars', '*.aar'))):
        dest, package = unpack(aar)
        flat = os.path.join(flats, os.path.basename(dest) + '.zip')
        if os.path.isdir(os.path.join(dest, 'res')) and not os.path.exists(flat):
            run('aapt2', 'compile', '--dir', os.path.join(dest, 'res'), '-o', flat)
        libraries.append((dest, package, flat))
    app_flat = os.path.join(flats, 'app.zip')
    run('aapt2', 'compile', '--dir', os.path.join(ROOT, 'src/main/res'), '-o', app_flat)
    symbols = os.path.join(OUT, 'R.txt')
    overlays = [arg for _, _, flat in libraries if os.path.exists(flat) for arg in ('-R', flat)]
    run('aapt2', 'link', '-o', os.path.join(OUT, 'resources.ap_'), '-I', FRAMEWORK, '--manifest', MANIFEST,
        '--stable-ids', stable_ids(), '--auto-add-overlay', '--output-text-symbols', symbols,
        *overlays, '-R', app_flat)
    final = read_symbols(symbols)
    for dest, package, _ in libraries:
        if package not in COMMITTED_R and os.path.exists(os.path.join(dest, 'R.txt')):
            write_r(package, read_symbols(os.path.join(dest, 'R.txt')), final)
    assets = os.path.join(OUT, 'assets')
    os.makedirs(assets, exist_ok=True)
    config = os.path.join(OUT, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    open(os.path.join(config, 'test_config.properties'), 'w').write(
        'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_custom_package=%s\n'
        % (os.path.join(OUT, 'resources.ap_'), MANIFEST, assets, PACKAGE))


if __name__ == '__main__':
    main()
