#!/usr/bin/env python3
"""Android's resource step for the Maven build, with Debian's aapt (v1) in place of the Android plugin.

Usage: android_res.py TARGET ROOT
TARGET is build/android/target, where copy-dependencies put the libraries in libs/. It unpacks each
AAR, puts every classes.jar and libs/*.jar into TARGET/classes, makes the libraries' res acceptable to
aapt v1, compiles the app's res (ROOT/src/main/res) with them into TARGET/resources.ap_, compiles the
libraries' R classes into TARGET/classes (the app's own R.java stays in the sources) and writes
Robolectric's com/android/tools/test_config.properties there. Steps whose inputs are unchanged are skipped.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import xml.etree.ElementTree as ET
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
PACKAGE = "com.brivario.zidongdianji"
LSTAR = "0x01010647"  # android:lStar (API 31), which aapt v1 does not know
NS = {"android": "http://schemas.android.com/apk/res/android",
      "app": "http://schemas.android.com/apk/res-auto",
      "aapt": "http://schemas.android.com/aapt",
      "tools": "http://schemas.android.com/tools"}
for prefix, uri in NS.items():
    ET.register_namespace(prefix, uri)


def newest(paths):
    return max((os.path.getmtime(p) for p in paths), default=0)


def tree_files(root):
    return [os.path.join(d, f) for d, _, fs in os.walk(root) for f in fs]


def unpack(target):
    classes, aars = os.path.join(target, "classes"), os.path.join(target, "aar")
    shutil.rmtree(classes, ignore_errors=True)
    shutil.rmtree(aars, ignore_errors=True)
    os.makedirs(classes)
    for lib in sorted(glob.glob(os.path.join(target, "libs", "*"))):
        name = os.path.basename(lib).rsplit(".", 1)[0]
        if lib.endswith(".aar"):
            out = os.path.join(aars, name)
            zipfile.ZipFile(lib).extractall(out)
            jars = [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar"))
        else:
            jars = [lib]
        for jar in filter(os.path.exists, jars):
            zipfile.ZipFile(jar).extractall(classes)
    meta = os.path.join(classes, "META-INF")
    shutil.rmtree(os.path.join(meta, "versions"), ignore_errors=True)
    for f in glob.glob(os.path.join(meta, "*.SF")) + glob.glob(os.path.join(meta, "*.RSA")) \
            + glob.glob(os.path.join(meta, "*.DSA")):
        os.remove(f)


def too_new(folder):
    return any(q.startswith("v") and q[1:].isdigit() and int(q[1:]) > 29 for q in folder.split("-")[1:])


def patch_values(text, macros):
    text = re.sub(r'<id name="([^"]+)"\s*(/>|></id>)', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
    text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    text = re.sub(r"\s*<macro [^>]*>[^<]*</macro>", "", text)
    text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
    text = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', "", text)
    return expand_macros(text, macros)


def expand_macros(text, macros):
    while "@macro/" in text:
        text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
    return text


def split_inline(path, folder, out_res):
    """Moves each inline <aapt:attr> resource of a file to a file of its own and refers to it."""
    tree = ET.parse(path)
    name = os.path.basename(path)[:-4]
    qualifiers = folder.split("-", 1)[1:] if "-" in folder else []
    count = 0
    for parent in list(tree.iter()):
        for child in list(parent):
            if child.tag != "{%s}attr" % NS["aapt"]:
                continue
            inner = list(child)[0]
            count += 1
            kind = "animator" if inner.tag in ("objectAnimator", "set", "animator") else "drawable"
            sub = "-".join([kind] + qualifiers)
            os.makedirs(os.path.join(out_res, sub), exist_ok=True)
            piece = "%s__%d" % (name, count)
            ET.ElementTree(inner).write(os.path.join(out_res, sub, piece + ".xml"), encoding="utf-8",
                                        xml_declaration=True)
            prefix, attr = child.get("name").split(":")
            parent.set("{%s}%s" % (NS[prefix], attr) if prefix in NS else attr, "@%s/%s" % (kind, piece))
            parent.remove(child)
    tree.write(path, encoding="utf-8", xml_declaration=True)


def patch_res(src, out_res, macros, lstar_styleables):
    for folder in sorted(os.listdir(src)):
        if too_new(folder):
            continue
        os.makedirs(os.path.join(out_res, folder), exist_ok=True)
        for f in sorted(os.listdir(os.path.join(src, folder))):
            dest = os.path.join(out_res, folder, f)
            if not f.endswith(".xml"):
                shutil.copy(os.path.join(src, folder, f), dest)
                continue
            with open(os.path.join(src, folder, f), encoding="utf-8") as fh:
                text = fh.read()
            if folder.startswith("values"):
                for block in re.findall(r'<declare-styleable name="([^"]+)">(.*?)</declare-styleable>', text, re.S):
                    if 'name="android:lStar"' in block[1]:
                        lstar_styleables.add(block[0].replace(".", "_"))
                text = patch_values(text, macros)
            else:
                text = re.sub(r'="@id/', '="@+id/', text)
                text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
                text = expand_macros(text, macros)
            with open(dest, "w", encoding="utf-8") as fh:
                fh.write(text)
            if "<aapt:attr" in text:
                split_inline(dest, folder, out_res)


def library_res(target):
    """Patched copies of the AARs' res folders, material's first, and their packages."""
    out = os.path.join(target, "lib-res")
    shutil.rmtree(out, ignore_errors=True)
    macros, lstar, dirs, packages = {}, set(), [], []
    aars = sorted(glob.glob(os.path.join(target, "aar", "*")), key=lambda d: "material-" not in d)
    for aar in aars:
        for values in glob.glob(os.path.join(aar, "res", "values*", "*.xml")):
            with open(values, encoding="utf-8") as fh:
                macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', fh.read()))
    for aar in aars:
        res = os.path.join(aar, "res")
        if not os.path.isdir(res) or not os.listdir(res):
            continue
        dest = os.path.join(out, os.path.basename(aar))
        patch_res(res, dest, macros, lstar)
        dirs.append(dest)
        with open(os.path.join(aar, "AndroidManifest.xml"), encoding="utf-8") as fh:
            packages.append(re.search(r'package="([^"]+)"', fh.read()).group(1))
    return dirs, packages, lstar


def put_back_lstar(java, styleables):
    """aapt dropped android:lStar from these styleables: put its id back in order and shift the indices."""
    with open(java, encoding="utf-8") as fh:
        text = fh.read()
    for name in styleables:
        m = re.search(r"(public static final int\[\] %s = \{)([^}]*)(\};)" % name, text)
        if not m:
            continue
        ids = re.findall(r"0x[0-9a-fA-F]+", m.group(2))
        ids.append(LSTAR)
        ids.sort(key=lambda v: int(v, 16))
        pos = ids.index(LSTAR)
        text = text[:m.start()] + m.group(1) + "\n            " + ", ".join(ids) + "\n        " + m.group(3) \
            + "\n        public static final int %s_android_lStar = %d;" % (name, pos) + text[m.end():]
        text = re.sub(r"(public static final int %s_\w+ = )(\d+);" % name,
                      lambda f: f.group(0) if f.group(0).startswith(
                          "public static final int %s_android_lStar" % name) or int(f.group(2)) < pos
                      else "%s%d;" % (f.group(1), int(f.group(2)) + 1), text)
    with open(java, "w", encoding="utf-8") as fh:
        fh.write(text)


def main():
    target, root = map(os.path.abspath, sys.argv[1:3])
    libs = glob.glob(os.path.join(target, "libs", "*"))
    stamp_libs = os.path.join(target, "unpacked.stamp")
    if not os.path.exists(stamp_libs) or newest(libs) > os.path.getmtime(stamp_libs):
        unpack(target)
        open(stamp_libs, "w").close()
    manifest = os.path.join(root, "src", "main", "AndroidManifest.xml")
    app_res = os.path.join(root, "src", "main", "res")
    apk = os.path.join(target, "resources.ap_")
    inputs = tree_files(app_res) + [manifest, stamp_libs, os.path.abspath(__file__)]
    if os.path.exists(apk) and newest(inputs) < os.path.getmtime(apk):
        return
    dirs, packages, lstar = library_res(target)
    gen = os.path.join(target, "r-sources")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "-M", manifest,
           "-S", app_res] + [a for d in dirs for a in ("-S", d)] + [
        "-I", FRAMEWORK, "--extra-packages", ":".join(packages), "-J", gen, "-F", apk + ".tmp"]
    subprocess.run(cmd, check=True)
    # The project's own R.java is the app's R class.
    os.remove(os.path.join(gen, *PACKAGE.split("."), "R.java"))
    sources = glob.glob(os.path.join(gen, "**", "R.java"), recursive=True)
    for java in sources:
        put_back_lstar(java, lstar)
    subprocess.run(["javac", "-nowarn", "-J-Xmx4g", "-d", os.path.join(target, "classes")] + sources, check=True)
    tools = os.path.join(target, "classes", "com", "android", "tools")
    os.makedirs(tools, exist_ok=True)
    with open(os.path.join(tools, "test_config.properties"), "w") as fh:
        fh.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n"
                 "android_custom_package=%s\n" % (apk, manifest, os.path.join(root, "src", "main", "assets"),
                                                  PACKAGE))
    os.replace(apk + ".tmp", apk)


if __name__ == "__main__":
    main()
