#!/usr/bin/env python3
"""Lay out Maven-resolved jars as an Eclipse install: plugins/BSN_VERSION.jar + configuration/config.ini.
Non-OSGi jars needed by e4 CSS (batik, sac, xmlgraphics) and help (lucene) are wrapped with a generated OSGi manifest."""
import sys, os, zipfile, re, shutil
src, dest = sys.argv[1], sys.argv[2]          # src: copy-dependencies dir, dest: eclipse install dir
extra = sys.argv[3:]                          # own bundles (folders or jars), started at launch
WRAP = {  # maven jar prefix -> (Bundle-SymbolicName, export version override)
  'batik-css-': 'org.apache.batik.css', 'batik-util-': 'org.apache.batik.util',
  'batik-constants-': 'org.apache.batik.constants', 'batik-i18n-': 'org.apache.batik.i18n',
  'batik-shared-resources-': 'org.apache.batik.shared.resources',
  'xml-apis-ext-': 'org.w3c.css.sac', 'xmlgraphics-commons-': 'org.apache.xmlgraphics',
  'lucene-core-': 'org.apache.lucene.core', 'lucene-analysis-common-': 'org.apache.lucene.analysis-common',
  'lucene-analysis-smartcn-': 'org.apache.lucene.analysis-smartcn',
}
SKIP = ('org.eclipse.equinox.launcher', 'org.eclipse.osgi')   # launcher + framework are not listed in osgi.bundles
START = {'org.apache.felix.scr': '@2:start', 'org.eclipse.equinox.common': '@2:start',
         'org.eclipse.equinox.event': '@2:start', 'org.eclipse.core.runtime': '@start'}
def manifest(z):
    try: raw = z.read('META-INF/MANIFEST.MF').decode('utf-8', 'replace').replace('\r', '')
    except KeyError: return {}
    raw = re.sub(r'\n ', '', raw); h = {}
    for line in raw.split('\n'):
        if ':' in line: k, v = line.split(':', 1); h[k.strip()] = v.strip()
    return h
plugins = os.path.join(dest, 'plugins'); os.makedirs(plugins, exist_ok=True)
os.makedirs(os.path.join(dest, 'configuration'), exist_ok=True)
entries = []
for fn in sorted(os.listdir(src)):
    if not fn.endswith('.jar'): continue
    path = os.path.join(src, fn)
    with zipfile.ZipFile(path) as z:
        h = manifest(z); names = z.namelist()
    bsn = h.get('Bundle-SymbolicName', '').split(';')[0].strip()
    if bsn:
        ver = h.get('Bundle-Version', '0.0.0'); out = os.path.join(plugins, f'{bsn}_{ver}.jar')
        shutil.copyfile(path, out)
    else:
        pre = next((p for p in WRAP if fn.startswith(p)), None)
        if not pre: print('skip non-OSGi jar', fn); continue
        bsn = WRAP[pre]; mv = fn[len(pre):-4]
        parts = (mv.split('.') + ['0', '0'])[:3]; ver = '.'.join(str(int(p)) for p in parts)
        expver = '1.3.0' if bsn == 'org.w3c.css.sac' else ver
        pkgs = sorted({n.rsplit('/', 1)[0].replace('/', '.') for n in names
                       if n.endswith('.class') and '/' in n and not n.startswith('META-INF')})
        mf = ['Manifest-Version: 1.0', 'Bundle-ManifestVersion: 2', f'Bundle-SymbolicName: {bsn}',
              f'Bundle-Version: {ver}', f'Bundle-Name: {fn} (wrapped)', 'DynamicImport-Package: *']
        if pkgs: mf.append('Export-Package: ' + ','.join(f'{p};version="{expver}"' for p in pkgs))
        text = ''
        for line in mf:   # wrap at 72 bytes
            while len(line) > 70: text += line[:70] + '\n'; line = ' ' + line[70:]
            text += line + '\n'
        out = os.path.join(plugins, f'{bsn}_{ver}.jar')
        with zipfile.ZipFile(path) as zi, zipfile.ZipFile(out, 'w', zipfile.ZIP_DEFLATED) as zo:
            zo.writestr('META-INF/MANIFEST.MF', text)
            for n in zi.namelist():
                if n.upper() in ('META-INF/MANIFEST.MF',) or re.match(r'META-INF/.*\.(SF|RSA|DSA)$', n, re.I): continue
                zo.writestr(n, zi.read(n))
        print('wrapped', fn, '->', os.path.basename(out))
    if bsn in SKIP: continue
    entries.append(f'reference:file:{os.path.abspath(out)}{START.get(bsn, "")}')
for e in extra: entries.append(f'reference:file:{os.path.abspath(e)}@start')
with open(os.path.join(dest, 'configuration', 'config.ini'), 'w') as f:
    f.write('osgi.bundles=' + ',\\\n  '.join(entries) + '\n')
    f.write('osgi.bundles.defaultStartLevel=4\n')
    f.write('eclipse.application=org.eclipse.ui.ide.workbench\n')
    f.write('osgi.instance.area.default=@user.home/workspace\n')
print(len(entries), 'bundles in config.ini')
