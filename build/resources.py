#!/usr/bin/env python3
"""Build step run by Maven before compiling (exec-maven-plugin, phase generate-sources).

Unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes into
target/classes, links the app's and the AARs' resources with Debian's aapt into
target/resources.ap_ and the app's R, writes a small R per library package whose inner classes
extend the app's, and writes Robolectric's test_config.properties and the keystore of the local
stand-in server's self-signed certificate.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = sys.argv[1] if len(sys.argv) > 1 else os.path.join(ROOT, "target")
APP_PACKAGE = "com.syrovik.sunnytrack"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")


def unpack(aar, into):
    shutil.rmtree(into, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(into)
    classes = os.path.join(TARGET, "classes")
    for jar in [os.path.join(into, "classes.jar")] + glob.glob(os.path.join(into, "libs/*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                for name in z.namelist():
                    if not name.startswith("META-INF/"):
                        z.extract(name, classes)


def rewrite(res):
    """What Debian's aapt v1 (framework-res of API 29) can't read in newer AAR resources."""
    for folder in glob.glob(os.path.join(res, "*")):
        m = re.search(r"-v(\d+)$", folder)
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(folder)
    for path in glob.glob(os.path.join(res, "*/*.xml")):
        with open(path, encoding="utf-8") as f:
            text = f.read()
        new = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
        new = re.sub(r"<id name=\"([^\"]+)\">\s*</id>", r'<item type="id" name="\1"/>', new)
        fractions = re.findall(r"<dimen name=\"([^\"]+)\">[\d.]+%</dimen>", new)
        new = re.sub(r"<dimen name=\"([^\"]+)\">([\d.]+%)</dimen>", r'<item name="\1" type="fraction">\2</item>', new)
        for name in fractions:
            new = new.replace("@dimen/%s<" % name, "@fraction/%s<" % name)
        new = re.sub(r"<attr format=\"[^\"]*\" (name=\"android:)", r"<attr \1", new)
        new = re.sub(r"(<attr name=\"android:[^\"]+\")\s+format=\"[^\"]*\"", r"\1", new)
        if os.path.basename(os.path.dirname(path)).startswith("layout"):
            new = new.replace('"@id/', '"@+id/')
        if new != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(new)


def main():
    aars = sorted(glob.glob(os.path.join(TARGET, "aars/*.aar")))
    res_dirs = []
    packages = set()
    for aar in aars:
        into = os.path.join(TARGET, "aar", os.path.basename(aar)[:-4])
        unpack(aar, into)
        with open(os.path.join(into, "AndroidManifest.xml"), encoding="utf-8") as f:
            packages.add(re.search(r"package=\"([^\"]+)\"", f.read()).group(1))
        res = os.path.join(into, "res")
        if os.path.isdir(res) and os.listdir(res):
            rewrite(res)
            res_dirs.append(res)

    gen = os.path.join(TARGET, "generated-sources/r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST, "-I", FRAMEWORK,
           "-S", os.path.join(ROOT, "src/main/res")]
    for res in res_dirs:
        cmd += ["-S", res]
    assets = os.path.join(ROOT, "src/main/assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    cmd += ["-J", gen, "-F", os.path.join(TARGET, "resources.ap_")]
    subprocess.run(cmd, check=True)

    app_r = os.path.join(gen, APP_PACKAGE.replace(".", "/"), "R.java")
    with open(app_r, encoding="utf-8") as f:
        text = f.read()
    text = text.replace("public static final class", "public static class")
    with open(app_r, "w", encoding="utf-8") as f:
        f.write(text)
    kinds = re.findall(r"public static class (\w+) \{", text)
    for package in sorted(packages - {APP_PACKAGE}):
        path = os.path.join(gen, package.replace(".", "/"), "R.java")
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "w", encoding="utf-8") as f:
            f.write("package %s;\n\npublic final class R {\n" % package)
            for kind in kinds:
                f.write("    public static final class %s extends %s.R.%s {}\n" % (kind, APP_PACKAGE, kind))
            f.write("}\n")

    config = os.path.join(TARGET, "test-classes/com/android/tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write("android_merged_manifest=%s\n" % MANIFEST)
        f.write("android_resource_apk=%s\n" % os.path.join(TARGET, "resources.ap_"))
        f.write("android_custom_package=%s\n" % APP_PACKAGE)

    # Self-signed certificate of the local stand-in server (stubs/standin/server); the tests and
    # the start trust it through the JVM's trust-store properties (pom.xml).
    keystore = os.path.join(TARGET, "standin/standin.p12")
    if not os.path.exists(keystore):
        os.makedirs(os.path.dirname(keystore), exist_ok=True)
        subprocess.run(["keytool", "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "standin",
                        "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "3650",
                        "-storetype", "PKCS12", "-keystore", keystore, "-storepass", "standin"], check=True)


if __name__ == "__main__":
    main()
