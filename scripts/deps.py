#!/usr/bin/env python3
# Before Maven: resolves the AAR closure (highest version wins), installs each AAR's classes as a jar,
# writes com.example:deps-main/deps-test:1 (pom.xml uses them), runs aapt into target/gen.
import glob, hashlib, os, re, subprocess, sys, threading, urllib.request, zipfile, xml.etree.ElementTree as ET
from concurrent.futures import ThreadPoolExecutor
BOM = 'androidx.compose:compose-bom:2025.01.00'
MAIN = '''org.jetbrains.kotlin:kotlin-stdlib:2.0.21 androidx.compose.material3:material3 androidx.compose.material:material-icons-extended-android
androidx.compose.foundation:foundation androidx.compose.ui:ui androidx.activity:activity-compose:1.9.3
androidx.lifecycle:lifecycle-runtime-compose:2.8.7 androidx.lifecycle:lifecycle-viewmodel-compose:2.8.7
androidx.core:core-ktx:1.13.1 androidx.room:room-runtime:2.6.1 androidx.room:room-ktx:2.6.1
androidx.sqlite:sqlite:2.4.0 org.jetbrains.kotlinx:kotlinx-coroutines-android:1.8.1
com.squareup.retrofit2:retrofit:2.11.0 com.squareup.retrofit2:converter-gson:2.11.0
com.squareup.okhttp3:okhttp:4.12.0 com.google.mlkit:text-recognition:16.0.1'''.split()
TEST = '''junit:junit:4.13.2 androidx.test:core:1.6.1 androidx.test:monitor:1.8.0 androidx.test.ext:junit:1.2.1
androidx.compose.ui:ui-test-junit4-android androidx.compose.ui:ui-test-manifest'''.split()
REPO = os.path.expanduser('~/.m2/repository')
ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
GEN = ROOT + '/target/gen'
poms, pool = {}, ThreadPoolExecutor(8)

def path(g, a, v, ext):
    return f"{REPO}/{g.replace('.', '/')}/{a}/{v}/{a}-{v}.{ext}"

def fetch(g, a, v, ext):
    p = path(g, a, v, ext)
    if not os.path.exists(p):
        os.makedirs(os.path.dirname(p), exist_ok=True)
        tmp = f'{p}.{threading.get_ident()}'
        for i in range(3):
            try: urllib.request.urlretrieve('https://repo1.maven.org/maven2' + p[len(REPO):], tmp); break
            except OSError:
                if i == 2: raise
        os.replace(tmp, p)
    return p

def pom(g, a, v):  # -> (packaging, deps, props, managed versions)
    if (g, a, v) in poms: return poms[g, a, v]
    r = ET.parse(fetch(g, a, v, 'pom')).getroot()
    for e in r.iter(): e.tag = e.tag.split('}')[-1]
    t = lambda e, k, d=None: (e.findtext(k) or d or '').strip()
    par = r.find('parent')
    props, mgmt = ({}, {}) if par is None else [dict(x) for x in pom(t(par, 'groupId'), t(par, 'artifactId'), t(par, 'version'))[2:]]
    props.update({e.tag: e.text or '' for e in r.iterfind('properties/*')})
    props['project.version'] = props['version'] = t(r, 'version', par is not None and t(par, 'version'))
    props['project.groupId'] = t(r, 'groupId', par is not None and t(par, 'groupId'))
    sub = lambda s: re.sub(r'\$\{([^}]+)\}', lambda m: sub(props.get(m[1], '')), s)
    for d in r.iterfind('dependencyManagement/dependencies/dependency'):
        k = (sub(t(d, 'groupId')), sub(t(d, 'artifactId')))
        if t(d, 'scope') == 'import': mgmt.update(pom(*k, sub(t(d, 'version')))[3])
        else: mgmt.setdefault(k, sub(t(d, 'version')))
    deps = [((sub(t(d, 'groupId')), sub(t(d, 'artifactId'))), sub(t(d, 'version')), t(d, 'scope', 'compile'),
             t(d, 'optional') == 'true', {(t(x, 'groupId'), t(x, 'artifactId')) for x in d.iterfind('exclusions/exclusion')})
            for d in r.iterfind('dependencies/dependency')]
    deps = [(k, v or mgmt.get(k, ''), s, o, x) for k, v, s, o, x in deps]
    poms[g, a, v] = (t(r, 'packaging', 'jar'), deps, props, mgmt)
    return poms[g, a, v]

def key(v):
    return [(2, int(p)) if p.isdigit() else (0, p) for p in re.findall(r'\d+|[a-z]+', v.lower())] + [(1,)]

def resolve():
    bom = pom(*BOM.split(':'))[3]
    want = {}
    for c in MAIN + TEST:
        g, a, *v = c.split(':'); want[g, a] = v[0] if v else bom[g, a]
    while True:
        before, seen = dict(want), {}
        for roots, scope in (MAIN, 'main'), (TEST, 'test'):
            todo = [(tuple(c.split(':')[:2]), set()) for c in roots]
            while todo:
                ks = [k for k, _ in todo if k not in seen]
                list(pool.map(lambda k: pom(*k, want[k]), set(ks)))
                nxt = []
                for k, ex in todo:
                    if k in seen: continue
                    seen[k] = scope
                    for d, v, s, o, x in pom(*k, want[k])[1]:
                        if o or s not in ('compile', 'runtime') or d in ex or (d[0], '*') in ex: continue
                        v = re.sub(r'[\[\]()]', '', v).split(',')[0] or bom.get(d)
                        if d in bom and key(bom[d]) > key(v): v = bom[d]
                        if d not in want or key(v) > key(want[d]): want[d] = v
                        nxt.append((d, ex | x))
                todo = nxt
        if want == before: return [(g, a, want[g, a], s) for (g, a), s in sorted(seen.items())]

def install(g, a, v):
    kind = pom(g, a, v)[0]
    if kind == 'pom': return None
    if kind != 'aar': return fetch(g, a, v, 'jar')
    aar, jar = fetch(g, a, v, 'aar'), path(g, a, v, 'jar')
    if not os.path.exists(jar):
        with zipfile.ZipFile(aar) as z, zipfile.ZipFile(jar + '.part', 'w', zipfile.ZIP_DEFLATED) as out:
            names = set()
            for n in [n for n in z.namelist() if n == 'classes.jar' or re.match(r'libs/.*\.jar$', n)]:
                with zipfile.ZipFile(z.open(n)) as inner:
                    for e in inner.infolist():
                        if e.filename not in names: names.add(e.filename); out.writestr(e, inner.read(e))
        os.replace(jar + '.part', jar)
    return aar

def aggregator(name, stamp, arts):
    deps = ''.join(f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
                   '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>\n'
                   for g, a, v in arts)
    p = path('com.example', name, '1', 'pom'); os.makedirs(os.path.dirname(p), exist_ok=True)
    with open(p, 'w') as f:
        f.write(f'<project><modelVersion>4.0.0</modelVersion><groupId>com.example</groupId><artifactId>{name}</artifactId>'
                f'<version>1</version><packaging>pom</packaging><description>{stamp}</description><dependencies>\n{deps}</dependencies></project>\n')

def main():
    stamp = hashlib.sha1(open(__file__, 'rb').read()).hexdigest()
    agg = {n: path('com.example', n, '1', 'pom') for n in ('deps-main', 'deps-test')}
    arts = all(os.path.exists(p) and stamp in open(p).read() for p in agg.values()) and [
        m for p in agg.values() for m in re.findall(r'<dependency><groupId>(.*?)</groupId><artifactId>(.*?)</artifactId><version>(.*?)<', open(p).read())]
    if not arts or not all(os.path.exists(path(*x, 'jar')) for x in arts):
        res = resolve()
        arts = [(g, a, v) for g, a, v, s in res]
        files = list(pool.map(lambda x: install(*x), arts))
        for n, s in ('deps-main', 'main'), ('deps-test', 'test'):
            aggregator(n, stamp, [(g, a, v) for (g, a, v, sc), f in zip(res, files) if sc == s and f])
        print(f'deps: {len(arts)} artifacts')
    aapt([path(*x, 'aar') for x in arts if os.path.exists(path(*x, 'aar'))])

def aapt(aars):
    os.makedirs(GEN + '/r', exist_ok=True)
    args, pkgs = [], []
    for aar in sorted(aars):
        d = f'{GEN}/aar/{os.path.basename(aar)[:-4]}'
        if not os.path.exists(d + '/package'):
            with zipfile.ZipFile(aar) as z:
                os.makedirs(d + '/res', exist_ok=True)
                rtxt = 'R.txt' in z.namelist() and z.read('R.txt').strip()
                for n in z.namelist() if rtxt else []:
                    if n.startswith('res/') and not n.endswith('/'):
                        b = z.read(n)
                        if n.endswith('.xml') and '/values' in n: b = re.sub(rb'<id(\s)', rb'<item type="id"\1', b).replace(b'</id>', b'</item>')
                        os.makedirs(os.path.dirname(f'{d}/{n}'), exist_ok=True); open(f'{d}/{n}', 'wb').write(b)
                open(d + '/package', 'w').write(re.search(rb'package="([^"]+)"', z.read('AndroidManifest.xml'))[1].decode())
        if os.listdir(d + '/res'): args += ['-S', d + '/res']; pkgs.append(open(d + '/package').read())
    ap, inputs = GEN + '/app.ap_', glob.glob(ROOT + '/src/main/res/**', recursive=True) + [ROOT + '/src/main/AndroidManifest.xml', __file__]
    if os.path.exists(ap) and os.path.getmtime(ap) > max(map(os.path.getmtime, inputs)): return
    ls = GEN + '/lstar'  # framework-res of Debian (API 29) lacks android:attr/lStar
    os.makedirs(ls + '/res/values', exist_ok=True)
    open(ls + '/res/values/v.xml', 'w').write('<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>')
    open(ls + '/AndroidManifest.xml', 'w').write('<manifest package="android"/>')
    def run(*a):  # aapt warns about each lStar lookup: drop those lines
        r = subprocess.run(['aapt', 'package', '-f', *a], stderr=subprocess.PIPE, text=True)
        print(''.join(l for l in r.stderr.splitlines(True) if 'ResourceType W' not in l), end='', file=sys.stderr)
        r.check_returncode()
    run('-x', '-M', ls + '/AndroidManifest.xml', '-S', ls + '/res', '-F', ls + '.apk')
    run('-m', '-J', GEN + '/r', '-S', ROOT + '/src/main/res', *args, '--auto-add-overlay', '--extra-packages', ':'.join(pkgs),
        '-M', ROOT + '/src/main/AndroidManifest.xml', '-I', ls + '.apk', '-I', '/usr/share/android-framework-res/framework-res.apk', '-F', ap)
    os.makedirs(GEN + '/cfg/com/android/tools', exist_ok=True)
    open(GEN + '/cfg/com/android/tools/test_config.properties', 'w').write(
        f'android_resource_apk={ap}\nandroid_merged_manifest={ROOT}/src/main/AndroidManifest.xml\nandroid_custom_package=com.example\n')

main()
pool.shutdown()
