#!/usr/bin/env python3
"""Builds what Maven cannot: fetches the Android libraries listed in tools/android-libs.txt,
compiles and links their resources with the app's (src/main/res) using Debian's aapt2, and
writes into target/android:
  android-libs.jar  the libraries' classes and their R classes (pom.xml's system dependency)
  resources.ap_     the linked resources, and test-config/ telling Robolectric where they are.
The app's own R stays the committed src/main/java/com/elreno/smsai/R.java; tools/stable-ids.txt
gives its resources the ids that file holds."""
import re, shutil, subprocess, sys, zipfile
from pathlib import Path

ROOT = Path(__file__).resolve().parent.parent
OUT = ROOT / "target" / "android"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
PACKAGE = "com.elreno.smsai"


def run(*cmd, **kw):
    subprocess.run([str(c) for c in cmd], check=True, **kw)


def fetch(libs):
    """Copies each listed artifact, without its transitive tree, into OUT/libs."""
    deps = "".join(
        f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
        f"<type>{t}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
        f"</exclusion></exclusions></dependency>" for g, a, v, t in libs)
    pom = OUT / "libs-pom.xml"
    pom.write_text('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0'
                   '</modelVersion><groupId>local</groupId><artifactId>android-libs</artifactId>'
                   f'<version>0</version><dependencies>{deps}</dependencies></project>')
    run("mvn", "-B", "-q", "-f", pom, "dependency:copy-dependencies",
        f"-DoutputDirectory={OUT / 'libs'}")


def inline_macros(res):
    """Material's values hold <macro> resources, which this aapt2 does not know: each is one
    reference, so every @macro/X is replaced by its value and the macros dropped."""
    macro = re.compile(r'\s*<macro name="([^"]+)">([^<]*)</macro>')
    values = {}
    for f in res.rglob("*.xml"):
        text = f.read_text(encoding="utf-8")
        found = macro.findall(text)
        if found:
            values.update(found)
            f.write_text(macro.sub("", text), encoding="utf-8")
    use = re.compile(r"@macro/([A-Za-z0-9_.]+)")
    for f in res.rglob("*.xml"):
        text = f.read_text(encoding="utf-8")
        if "@macro/" in text:
            f.write_text(use.sub(lambda m: values[m.group(1)], text), encoding="utf-8")


def fit_framework(res):
    """Debian's framework-res.apk, which aapt2 links against, is API 29: the libraries' resource
    folders for API 31 and later are dropped, and androidx.core's android:lStar (API 31) becomes
    a local attr whose R field keeps its name, ColorStateListItem_android_lStar."""
    for folder in list(res.iterdir()):
        level = re.search(r"-v(\d+)", folder.name)
        if level and int(level.group(1)) >= 31:
            shutil.rmtree(folder)
    for f in res.glob("values*/*.xml"):
        text = f.read_text(encoding="utf-8")
        if '<attr name="android:lStar"/>' in text:
            f.write_text(text.replace('<attr name="android:lStar"/>',
                                      '<attr format="float" name="android_lStar"/>'), encoding="utf-8")


def main():
    libs = []
    for line in (ROOT / "tools" / "android-libs.txt").read_text().splitlines():
        if line.strip() and not line.startswith("#"):
            g, a, v, *t = line.strip().split(":")
            libs.append((g, a, v, t[0] if t else "aar"))
    for made in ("aar", "compiled", "classes", "gen"):
        shutil.rmtree(OUT / made, ignore_errors=True)
    (OUT / "compiled").mkdir(parents=True)
    fetch(libs)

    classes = OUT / "classes"
    jars, compiled, packages = [], [], []
    for g, a, v, t in libs:
        artifact = OUT / "libs" / f"{a}-{v}.{t}"
        if t == "jar":
            jars.append(artifact)
            continue
        unpacked = OUT / "aar" / a
        with zipfile.ZipFile(artifact) as z:
            z.extractall(unpacked)
        jars += [unpacked / "classes.jar", *sorted((unpacked / "libs").glob("*.jar"))]
        manifest = (unpacked / "AndroidManifest.xml").read_text(encoding="utf-8")
        packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
        flat = OUT / "compiled" / f"{a}.zip"
        if (unpacked / "res").exists() and any((unpacked / "res").iterdir()):
            inline_macros(unpacked / "res")
            fit_framework(unpacked / "res")
            run("aapt2", "compile", "--dir", unpacked / "res", "-o", flat)
            compiled.append(flat)

    app_flat = OUT / "compiled-app.zip"
    run("aapt2", "compile", "--dir", ROOT / "src/main/res", "-o", app_flat)
    gen = OUT / "gen"
    run("aapt2", "link", "-o", OUT / "resources.ap_", "-I", FRAMEWORK,
        "--manifest", ROOT / "src/main/AndroidManifest.xml", "--java", gen,
        "--extra-packages", ":".join(packages),
        "--stable-ids", ROOT / "tools/stable-ids.txt", "--auto-add-overlay",
        *[arg for flat in compiled + [app_flat] for arg in ("-R", flat)])

    # The libraries' R classes; the app's R is the committed one.
    (gen / PACKAGE.replace(".", "/") / "R.java").unlink()
    run("javac", "-nowarn", "-d", classes, *sorted(gen.rglob("R.java")))
    for jar in jars:
        if jar.exists():
            with zipfile.ZipFile(jar) as z:
                # Kotlin finds top-level functions, such as lifecycleScope, through .kotlin_module.
                z.extractall(classes, [n for n in z.namelist() if n.endswith((".class", ".kotlin_module"))])
    with zipfile.ZipFile(OUT / "android-libs.jar", "w") as z:
        for f in sorted(p for p in classes.rglob("*") if p.is_file()):
            z.write(f, f.relative_to(classes).as_posix())

    config = OUT / "test-config" / "com/android/tools/test_config.properties"
    config.parent.mkdir(parents=True, exist_ok=True)
    config.write_text(f"android_merged_manifest={ROOT / 'src/main/AndroidManifest.xml'}\n"
                      f"android_resource_apk={OUT / 'resources.ap_'}\n"
                      f"android_custom_package={PACKAGE}\n")


if __name__ == "__main__":
    sys.exit(main())
