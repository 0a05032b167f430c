#!/usr/bin/env python3
"""Build step run by Maven in generate-sources: unpacks the AAR dependencies (classes into
target/classes, androidx.test ones into target/test-classes), links the app's and the AARs'
resources with Debian's aapt into target/resources.apk, and writes R classes: the app's R from
aapt, and for each AAR an R holding the symbols of its R.txt with the app's values.

Usage: android.py FRAMEWORK_RES_APK   (run from the project's root)
"""
import os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = sys.argv[1]
TARGET = "target"
GEN = os.path.join(TARGET, "generated-sources", "aapt")


def aar_paths(listing):
    path = os.path.join(TARGET, listing)
    if not os.path.exists(path):
        return []
    return [p for p in open(path).read().strip().split(os.pathsep) if p.endswith(".aar")]


def unpack(aar, classes_dir):
    out = os.path.join(TARGET, "aar", os.path.basename(aar)[:-4])
    shutil.rmtree(out, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    jars = [os.path.join(out, "classes.jar")]
    libs = os.path.join(out, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes_dir, [n for n in z.namelist() if not n.startswith("META-INF/")])
    fix_resources(os.path.join(out, "res"))
    return out


def fix_resources(res):
    """Rewrites the three forms in AAR resources that aapt1 rejects."""
    if not os.path.isdir(res):
        return
    for folder in os.listdir(res):
        for name in os.listdir(os.path.join(res, folder)):
            if not name.endswith(".xml"):
                continue
            path = os.path.join(res, folder, name)
            text = open(path, encoding="utf-8").read()
            new = text
            if folder.startswith("values"):
                new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
                new = re.sub(r'<declare-styleable\b.*?</declare-styleable>',
                             lambda m: re.sub(r'<attr\b[^>]*name="android:[^>]*>',
                                              lambda a: re.sub(r'\s+format="[^"]*"', '', a.group(0)), m.group(0)),
                             new, flags=re.S)
            elif folder.startswith("layout"):
                new = new.replace('"@id/', '"@+id/')
            if new != text:
                open(path, "w", encoding="utf-8").write(new)


def symbols(r_txt):
    table = {}
    for line in open(r_txt):
        parts = line.strip().split(" ", 3)
        if len(parts) == 4:
            table[(parts[1], parts[2])] = (parts[0], parts[3])
    return table


def write_r(package, wanted, values):
    by_type = {}
    for (rtype, name) in wanted:
        if (rtype, name) in values:
            by_type.setdefault(rtype, []).append((name,) + values[(rtype, name)])
    lines = ["package %s;" % package, "", "public final class R {"]
    for rtype in sorted(by_type):
        lines.append("  public static final class %s {" % rtype)
        for name, jtype, value in sorted(by_type[rtype]):
            if jtype == "int[]":
                value = value.replace("{", "{ ").strip()
            lines.append("    public static final %s %s = %s;" % (jtype, name, value))
        lines.append("  }")
    lines.append("}")
    folder = os.path.join(GEN, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    open(os.path.join(folder, "R.java"), "w").write("\n".join(lines) + "\n")


def main():
    os.makedirs(os.path.join(TARGET, "classes"), exist_ok=True)
    os.makedirs(os.path.join(TARGET, "test-classes"), exist_ok=True)
    libraries = [unpack(a, os.path.join(TARGET, "classes")) for a in aar_paths("aars.txt")]
    for a in aar_paths("test-aars.txt"):
        unpack(a, os.path.join(TARGET, "test-classes"))

    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    symbols_dir = os.path.join(TARGET, "aapt")
    os.makedirs(symbols_dir, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
           "-I", FRAMEWORK, "-S", "src/main/res"]
    for lib in libraries:
        if os.path.isdir(os.path.join(lib, "res")):
            cmd += ["-S", os.path.join(lib, "res")]
    if os.path.isdir("src/main/assets"):
        cmd += ["-A", "src/main/assets"]
    cmd += ["-J", GEN, "--output-text-symbols", symbols_dir, "-F", os.path.join(TARGET, "resources.apk")]
    subprocess.run(cmd, check=True)

    values = symbols(os.path.join(symbols_dir, "R.txt"))
    for lib in libraries:
        r_txt = os.path.join(lib, "R.txt")
        if not os.path.exists(r_txt) or os.path.getsize(r_txt) == 0:
            continue
        manifest = open(os.path.join(lib, "AndroidManifest.xml"), encoding="utf-8").read()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        write_r(package, symbols(r_txt).keys(), values)


main()
