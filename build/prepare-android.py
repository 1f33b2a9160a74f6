#!/usr/bin/env python3
"""Android build steps Maven has no plugin for; run by exec-maven-plugin in generate-sources.

1. Unzips each AAR copied to target/aar/{main,test} (by maven-dependency-plugin) and its
   classes.jar (+ libs/*.jar) into target/classes or target/test-classes.
2. Runs one Debian `aapt package` over src/main/res and every AAR's res/ against the API 34
   framework table (from android-all 14), writing R.java for the app and for each library package
   whose R the library classes read to target/generated-sources/r, and a resource apk to
   target/resources.ap_.
   The manifest given to aapt is a test manifest: the app's plus the test AARs' manifest entries
   (ui-test-manifest's ComponentActivity), so src/main/AndroidManifest.xml stays the app's own.
3. Writes com/android/tools/test_config.properties for Robolectric.
Skips all of it when no input changed since the last run.
"""
import glob, hashlib, os, re, shutil, subprocess, sys, zipfile

T = "target"
AAR = f"{T}/aar"
EXPLODED = f"{T}/aar-exploded"
R_DIR = f"{T}/generated-sources/r"
RES_APK = f"{T}/resources.ap_"
FRAMEWORK_APK = f"{T}/framework-34.apk"
TEST_MANIFEST = f"{T}/test-manifest/AndroidManifest.xml"
APP_MANIFEST = "src/main/AndroidManifest.xml"
APP_PACKAGE = "su.fendetia.vpn"
STAMP = f"{T}/prepare-android.stamp"


def inputs_digest():
    h = hashlib.sha256()
    files = sorted(glob.glob(f"{AAR}/**/*", recursive=True) + glob.glob("src/main/res/**/*", recursive=True)
                   + [APP_MANIFEST, __file__])
    for f in files:
        if os.path.isfile(f):
            st = os.stat(f)
            h.update(f"{f}:{st.st_size}:{st.st_mtime_ns}\n".encode())
    return h.hexdigest()


R_REF = re.compile(rb"([a-z][a-zA-Z0-9_/]*)/R\$[a-z]+")
r_users = set()  # packages (a/b/c) whose R some library class reads


def unzip_jar(jar, dest):
    with zipfile.ZipFile(jar) as z:
        for n in z.namelist():
            if n.endswith("/") or n == "META-INF/MANIFEST.MF" or re.match(r"META-INF/[^/]+\.(SF|RSA|DSA)$", n):
                continue
            z.extract(n, dest)
            if n.endswith(".class"):
                r_users.update(m.group(1).decode() for m in R_REF.finditer(z.read(n)))


def explode(aar, classes_dir):
    name = os.path.basename(aar)[:-4]
    out = f"{EXPLODED}/{name}"
    shutil.rmtree(out, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    for jar in [f"{out}/classes.jar"] + sorted(glob.glob(f"{out}/libs/*.jar")):
        if os.path.exists(jar):
            unzip_jar(jar, classes_dir)
    # aapt 1 does not know <id name="x"/> (newer shorthand) in values files
    for xml in glob.glob(f"{out}/res/values*/*.xml"):
        text = open(xml, encoding="utf-8").read()
        fixed = re.sub(r"<id\s+name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
        if fixed != text:
            open(xml, "w", encoding="utf-8").write(fixed)
    return out


def manifest_package(path):
    m = re.search(r'<manifest[^>]*\bpackage="([^"]+)"', open(path, encoding="utf-8").read(), re.S)
    return m.group(1) if m else None


def framework_apk():
    if os.path.exists(FRAMEWORK_APK):
        return FRAMEWORK_APK
    jar = glob.glob(f"{AAR}/framework/android-all-*.jar")[0]
    with zipfile.ZipFile(jar) as src, zipfile.ZipFile(FRAMEWORK_APK, "w") as dst:
        for n in ("AndroidManifest.xml", "resources.arsc"):
            dst.writestr(n, src.read(n))
    return FRAMEWORK_APK


def application_children(manifest):
    """Elements inside <application>, with library-relative class names made absolute."""
    text = open(manifest, encoding="utf-8").read()
    m = re.search(r"<application[^>]*?(?:/>|>(.*?)</application>)", text, re.S)
    body = (m.group(1) or "") if m else ""
    pkg = manifest_package(manifest)
    return re.sub(r'android:name="\.', f'android:name="{pkg}.', body).strip()


def main():
    digest = inputs_digest()
    if os.path.exists(STAMP) and open(STAMP).read() == digest and os.path.exists(RES_APK) \
            and os.path.exists(f"{T}/test-classes/com/android/tools/test_config.properties"):
        print("prepare-android: up to date")
        return
    os.makedirs(f"{T}/classes", exist_ok=True)
    os.makedirs(f"{T}/test-classes", exist_ok=True)
    main_dirs = [explode(a, f"{T}/classes") for a in sorted(glob.glob(f"{AAR}/main/*.aar"))]
    test_dirs = [explode(a, f"{T}/test-classes") for a in sorted(glob.glob(f"{AAR}/test/*.aar"))]

    res_dirs, packages = [], []
    for d in main_dirs + test_dirs:
        if os.path.isdir(f"{d}/res") and os.listdir(f"{d}/res"):
            res_dirs.append(f"{d}/res")
        pkg = manifest_package(f"{d}/AndroidManifest.xml")
        # R.java only for the packages whose R the library classes read (keeps generated code small)
        if pkg and pkg != APP_PACKAGE and pkg not in packages and pkg.replace(".", "/") in r_users:
            packages.append(pkg)

    # Test manifest, compiled by aapt into the resource apk that only tests use: the app's,
    # plus what test AARs declare (ComponentActivity for createComposeRule)
    extra = "\n".join(application_children(f"{d}/AndroidManifest.xml") for d in test_dirs)
    app = open(APP_MANIFEST, encoding="utf-8").read()
    os.makedirs(os.path.dirname(TEST_MANIFEST), exist_ok=True)
    open(TEST_MANIFEST, "w", encoding="utf-8").write(app.replace("</application>", extra + "\n    </application>", 1))

    shutil.rmtree(R_DIR, ignore_errors=True)
    os.makedirs(R_DIR)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", TEST_MANIFEST, "-I", framework_apk(), "-J", R_DIR, "-F", RES_APK,
           "-S", "src/main/res"]
    for r in res_dirs:
        cmd += ["-S", r]
    if os.path.isdir("src/main/assets"):
        cmd += ["-A", "src/main/assets"]
    cmd += ["--extra-packages", ":".join(packages)]
    subprocess.run(cmd, check=True)

    assets = "src/main/assets" if os.path.isdir("src/main/assets") else f"{T}/empty-assets"
    os.makedirs(assets, exist_ok=True)
    cfg_dir = f"{T}/test-classes/com/android/tools"
    os.makedirs(cfg_dir, exist_ok=True)
    base = os.path.abspath(".")
    with open(f"{cfg_dir}/test_config.properties", "w") as f:
        f.write(f"android_merged_manifest={base}/{TEST_MANIFEST}\n"
                f"android_merged_assets={base}/{assets}\n"
                f"android_resource_apk={base}/{RES_APK}\n"
                f"android_custom_package={APP_PACKAGE}\n")
    open(STAMP, "w").write(digest)
    print(f"prepare-android: {len(main_dirs)} + {len(test_dirs)} AARs, R for {len(packages) + 1} packages")


if __name__ == "__main__":
    os.chdir(sys.argv[1] if len(sys.argv) > 1 else ".")
    main()
