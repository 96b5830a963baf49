#!/usr/bin/env python3
"""Build step run by Maven (exec-maven-plugin, generate-sources).

Unpacks the Android libraries that maven-dependency-plugin copied into target/libs (and
target/test-libs), compiles the app's and the libraries' resources with Debian's aapt into the
resource apk that Robolectric reads, compiles the R classes of every library package, and writes
Robolectric's test_config.properties.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile
from pathlib import Path

ROOT = Path(__file__).resolve().parent.parent
TARGET = ROOT / "target"
CLASSES = TARGET / "classes"
TEST_CLASSES = TARGET / "test-classes"
UNPACKED = TARGET / "aar"
GEN = TARGET / "generated-sources" / "r"
APK = TARGET / "resources.ap_"
MANIFEST = ROOT / "src" / "main" / "AndroidManifest.xml"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def extract_classes(jar, dest):
    with zipfile.ZipFile(jar) as z:
        for name in z.namelist():
            if name.endswith("module-info.class") or name.startswith("META-INF/versions/"):
                continue
            z.extract(name, dest)


def unpack_aar(aar, classes_dest):
    out = UNPACKED / aar.stem
    shutil.rmtree(out, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    for jar in [out / "classes.jar", *sorted((out / "libs").glob("*.jar"))]:
        if jar.exists():
            extract_classes(jar, classes_dest)
    return out


# aapt 1 knows the resources of API 29; these rewrites make today's library resources fit it.
QUALIFIER_API = re.compile(r"-v(\d+)$")
MACRO = r'<macro name="([^"]+)">([^<]*)</macro>'


def fix_resources(res):
    for d in list(res.iterdir()):
        m = QUALIFIER_API.search(d.name)
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(d)
    files = list(res.glob("*/*.xml"))
    macros = {}
    for f in files:
        macros.update(re.findall(MACRO, f.read_text(encoding="utf-8")))
    for f in files:
        text = f.read_text(encoding="utf-8")
        new = fix_xml(text, f.parent.name, macros)
        if new != text:
            f.write_text(new, encoding="utf-8")


def fix_xml(text, folder, macros):
    if folder.startswith("values"):
        text = re.sub(r"<id name=(\"[^\"]+\")\s*/>", r'<item type="id" name=\1/>', text)
        text = re.sub(r'<attr (?:format="[^"]*" )?(name="android:[^"]+")(?: format="[^"]*")?',
                      r"<attr \1", text)
        text = re.sub(r'<attr name="android:lStar"\s*/>', '<attr name="android_lStar" format="float"/>', text)
        text = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>',
                      r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
        text = re.sub(r"\s*" + MACRO, "", text)
    elif folder.startswith("layout"):
        text = re.sub(r'"@id/', '"@+id/', text)
    return re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)


def package_of(manifest):
    return re.search(r'package="([^"]+)"', manifest.read_text(encoding="utf-8")).group(1)


def up_to_date():
    inputs = [ROOT / "pom.xml", Path(__file__), MANIFEST, *(ROOT / "src" / "main").glob("[ra]*/**/*")]
    return APK.exists() and all(p.stat().st_mtime <= APK.stat().st_mtime for p in inputs)


def main():
    if up_to_date():
        print("Android resources are up to date")
        return
    CLASSES.mkdir(parents=True, exist_ok=True)
    TEST_CLASSES.mkdir(parents=True, exist_ok=True)
    res_dirs, packages = [], []
    for lib in sorted((TARGET / "libs").iterdir()):
        if lib.suffix == ".jar":
            extract_classes(lib, CLASSES)
            continue
        out = unpack_aar(lib, CLASSES)
        packages.append(package_of(out / "AndroidManifest.xml"))
        if (out / "res").is_dir():
            fix_resources(out / "res")
            res_dirs.append(out / "res")
    for lib in sorted((TARGET / "test-libs").glob("*.aar")):
        unpack_aar(lib, TEST_CLASSES)

    shutil.rmtree(GEN, ignore_errors=True)
    GEN.mkdir(parents=True)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
               "-M", str(MANIFEST), "-S", str(ROOT / "src" / "main" / "res")]
    for res in res_dirs:
        command += ["-S", str(res)]
    command += ["-A", str(ROOT / "src" / "main" / "assets"), "-I", FRAMEWORK,
                "--extra-packages", ":".join(sorted(set(packages))),
                "-J", str(GEN), "-F", str(APK)]
    subprocess.run(command, check=True)
    sources = [str(p) for p in GEN.rglob("R.java")]
    subprocess.run(["javac", "-nowarn", "-d", str(CLASSES), *sources], check=True)

    config = TEST_CLASSES / "com" / "android" / "tools" / "test_config.properties"
    config.parent.mkdir(parents=True, exist_ok=True)
    config.write_text(f"android_resource_apk={APK}\n"
                      f"android_merged_manifest={MANIFEST}\n"
                      f"android_custom_package={package_of(MANIFEST)}\n", encoding="utf-8")


if __name__ == "__main__":
    sys.exit(main())
