#!/usr/bin/env python3
"""Compiles the whole tree (src/main/java and stubs/, Kotlin included) and reports what does not compile.

  python3 tools/wholetree.py check [--build-dir DIR] [--files]
      compiles every file, prints the errors grouped by file and by missing symbol
      (--files: also every error line); exits 1 when there are errors.
  python3 tools/wholetree.py fixpoint [--build-dir DIR]
      leaves out the files with errors until the rest compiles, and writes that list to
      build/excluded.txt, which the default Maven build reads.

It runs `mvn generate-sources` first (R from aapt, the AARs' classes), in DIR (default target;
give each parallel run its own)."""
import argparse, collections, os, re, shutil, subprocess, sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
ROOTS = [os.path.join(ROOT, "src/main/java"), os.path.join(ROOT, "stubs")]
EXCLUDED = os.path.join(ROOT, "build/excluded.txt")


def sources():
    out = {}
    for r in ROOTS:
        for d, _, fs in os.walk(r):
            for f in fs:
                if f.endswith((".java", ".kt")):
                    p = os.path.join(d, f)
                    out[p] = os.path.relpath(p, r)
    return out


def prepare(bdir):
    cp = os.path.join(bdir, "cp.txt")
    cmd = ["mvn", "-B", "-q", "-ntp", "-Pkotlinc", "-Dbuild.dir=" + bdir, "generate-sources",
           "dependency:build-classpath", "-Dmdep.outputFile=" + cp]
    r = subprocess.run(cmd, cwd=ROOT, capture_output=True, text=True)
    if r.returncode:
        if not os.path.exists(cp):
            sys.exit("mvn generate-sources failed:\n" + r.stdout[-4000:] + r.stderr[-4000:])
        print("WARNING: mvn generate-sources failed (resources do not link?); using the R of the "
              "last good run\n" + r.stdout[-2000:], file=sys.stderr)
    jars = open(cp).read().strip().split(":")
    return jars + [os.path.join(bdir, "classes")], os.path.join(bdir, "generated-sources/r")


KT_ERR = re.compile(r"^(?:e: )?(?:file://)?(\S+?\.kt):(\d+):\d+:? (?:error: )?(.*)$")
JAVA_ERR = re.compile(r"^(/\S+?\.java):(\d+): error: (.*)$")


def kotlinc(files, javafiles, cp, rdir, out):
    kts = [f for f in files if f.endswith(".kt")]
    if not kts:
        return []
    shutil.rmtree(out, ignore_errors=True)
    os.makedirs(out)
    argfile = out + ".args"
    with open(argfile, "w") as a:
        a.write("\n".join(["-no-stdlib", "-jvm-target", "17", "-nowarn", "-d", out,
                           "-cp", ":".join(cp)] + kts + javafiles + [rdir]))
    r = subprocess.run(["java", "-Xmx2g", "-cp", ":".join(cp),
                        "org.jetbrains.kotlin.cli.jvm.K2JVMCompiler", "@" + argfile],
                       capture_output=True, text=True, cwd=ROOT)
    errs = []
    for line in (r.stdout + r.stderr).splitlines():
        m = KT_ERR.match(line)
        if m:
            if "warning:" not in line:
                errs.append((os.path.join(ROOT, m.group(1)), int(m.group(2)), m.group(3), ""))
    if r.returncode and not errs:
        sys.exit("kotlinc failed:\n" + (r.stdout + r.stderr)[-4000:])
    return errs


def javac(javafiles, cp, rdir, out):
    shutil.rmtree(out, ignore_errors=True)
    os.makedirs(out)
    rfiles = [os.path.join(d, f) for d, _, fs in os.walk(rdir) for f in fs if f.endswith(".java")]
    lombok = [j for j in cp if "/lombok/" in j]
    argfile = out + ".args"
    with open(argfile, "w") as a:
        a.write("\n".join(["-d", out, "-encoding", "UTF-8", "-nowarn", "-Xlint:none",
                           "-Xmaxerrs", "1000000", "-XDshould-stop.ifError=FLOW",
                           "-XDshould-stop.ifNoError=FLOW", "--release", "17",
                           "-processorpath", ":".join(lombok), "-cp", ":".join(cp)]
                          + javafiles + rfiles))
    r = subprocess.run(["javac", "-J-Xmx2500m", "@" + argfile], capture_output=True, text=True)
    errs, cur = [], None
    for line in (r.stdout + r.stderr).splitlines():
        m = JAVA_ERR.match(line)
        if m:
            cur = [m.group(1), int(m.group(2)), m.group(3), ""]
            errs.append(cur)
        elif cur is not None and line.strip().startswith("symbol:"):
            cur[3] = line.strip()[len("symbol:"):].strip()
    if r.returncode and not errs:
        sys.exit("javac failed:\n" + (r.stdout + r.stderr)[-4000:])
    return [tuple(e) for e in errs]


def compile_all(files, cp, rdir, bdir):
    javafiles = [f for f in files if f.endswith(".java")]
    errs = kotlinc(files, javafiles, cp, rdir, os.path.join(bdir, "wt-kotlin"))
    errs += javac(javafiles, cp + [os.path.join(bdir, "wt-kotlin")], rdir,
                  os.path.join(bdir, "wt-java"))
    return errs


def symbol_of(msg, sym):
    m = re.match(r"package (\S+) does not exist", msg)
    if m:
        return "package " + m.group(1)
    if sym:
        return sym
    m = re.match(r"Unresolved reference '?([^'. ]+)'?", msg)
    if m:
        return "kotlin: " + m.group(1)
    return None


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("mode", choices=["check", "fixpoint"])
    ap.add_argument("--build-dir", default=os.path.join(ROOT, "target"))
    ap.add_argument("--files", action="store_true")
    a = ap.parse_args()
    bdir = os.path.abspath(a.build_dir)
    cp, rdir = prepare(bdir)
    srcs = sources()
    files = sorted(srcs)
    if a.mode == "fixpoint":
        left_out = set()
        while True:
            errs = compile_all([f for f in files if f not in left_out], cp, rdir, bdir)
            bad = {e[0] for e in errs} - left_out
            if not errs:
                break
            if not bad:
                sys.exit("errors in files already left out?")
            left_out |= bad
            print(f"left out {len(left_out)} of {len(files)}", flush=True)
        with open(EXCLUDED, "w") as o:
            o.write("".join(srcs[f] + "\n" for f in sorted(left_out, key=lambda f: srcs[f])))
        print(f"compiles: {len(files) - len(left_out)} files; left out: {len(left_out)} "
              f"(written to build/excluded.txt)")
        return
    errs = compile_all(files, cp, rdir, bdir)
    by_file = collections.Counter(os.path.relpath(e[0], ROOT) for e in errs)
    by_sym = collections.defaultdict(set)
    for f, _, msg, sym in errs:
        s = symbol_of(msg, sym)
        if s:
            by_sym[s].add(os.path.relpath(f, ROOT))
    print(f"== errors by file ({len(errs)} errors in {len(by_file)} of {len(files)} files)")
    for f, n in sorted(by_file.items()):
        print(f"{n:6d}  {f}")
    print(f"== missing symbols ({len(by_sym)}), with the number of files that use each")
    for s, fs in sorted(by_sym.items(), key=lambda kv: (-len(kv[1]), kv[0])):
        print(f"{len(fs):6d}  {s}")
    if a.files:
        print("== errors")
        for f, line, msg, sym in errs:
            print(f"{os.path.relpath(f, ROOT)}:{line}: {msg}" + (f" [{sym}]" if sym else ""))
    sys.exit(1 if errs else 0)


if __name__ == "__main__":
    main()
