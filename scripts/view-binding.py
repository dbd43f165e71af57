#!/usr/bin/env python3
"""View binding classes from the layouts, as Android's view binding makes them (generate-sources).

Usage: view-binding.py RES_LAYOUT_DIR OUT_DIR PACKAGE R_PACKAGE
activity_foo_bar.xml -> PACKAGE.ActivityFooBarBinding; each view with an android:id -> a public
final field (camelCase id) typed by its tag; an <include> with an id -> a field of the included
layout's binding. <merge> roots are not supported (no layout uses one).
"""
import os
import re
import sys
import xml.etree.ElementTree as ET

ANDROID = "{http://schemas.android.com/apk/res/android}"
VIEW_PKG = {"View": "android.view", "ViewStub": "android.view", "SurfaceView": "android.view",
            "TextureView": "android.view", "WebView": "android.webkit"}


def camel(name, upper=False):
    parts = name.split("_")
    s = parts[0] + "".join(p[:1].upper() + p[1:] for p in parts[1:])
    return s[:1].upper() + s[1:] if upper else s


def binding_name(layout):
    return camel(layout, upper=True) + "Binding"


def view_type(el):
    tag = el.get("class") if el.tag == "view" else el.tag
    return tag if "." in tag else VIEW_PKG.get(tag, "android.widget") + "." + tag


def generate(path, pkg, rpkg):
    layout = os.path.splitext(os.path.basename(path))[0]
    root = ET.parse(path).getroot()
    if root.tag == "merge":
        sys.exit(f"view-binding.py: {path}: <merge> root not supported")
    cls, root_type = binding_name(layout), view_type(root)
    fields, seen = [], set()  # (name, type, id, included binding or None)
    for el in root.iter():
        m = re.fullmatch(r"@\+?id/(\w+)", el.get(ANDROID + "id", ""))
        if not m or m.group(1) in seen:
            continue
        seen.add(m.group(1))
        if el.tag == "include":
            inc = binding_name(el.get("layout").split("/")[-1])
            fields.append((camel(m.group(1)), pkg + "." + inc, m.group(1), inc))
        else:
            fields.append((camel(m.group(1)), view_type(el), m.group(1), None))
    out = [f"package {pkg};", "",
           "import android.view.LayoutInflater;", "import android.view.View;",
           "import android.view.ViewGroup;", "import androidx.viewbinding.ViewBinding;",
           f"import {rpkg}.R;", "",
           f"/** Generated from res/layout/{layout}.xml by scripts/view-binding.py. */",
           f"public final class {cls} implements ViewBinding {{",
           f"    private final {root_type} rootView;"]
    out += [f"    public final {t} {n};" for n, t, _, _ in fields]
    params = ", ".join([f"{root_type} rootView"] + [f"{t} {n}" for n, t, _, _ in fields])
    out += ["", f"    private {cls}({params}) {{", "        this.rootView = rootView;"]
    out += [f"        this.{n} = {n};" for n, _, _, _ in fields]
    out += ["    }", "", "    @Override", f"    public {root_type} getRoot() {{",
            "        return rootView;", "    }", "",
            f"    public static {cls} inflate(LayoutInflater inflater) {{",
            "        return inflate(inflater, null, false);", "    }", "",
            f"    public static {cls} inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {{",
            f"        View root = inflater.inflate(R.layout.{layout}, parent, false);",
            "        if (attachToParent) {", "            parent.addView(root);", "        }",
            "        return bind(root);", "    }", "",
            f"    public static {cls} bind(View rootView) {{"]
    for n, t, vid, inc in fields:
        var = f"{n}View" if inc else n
        out += [f"        View {var} = rootView.findViewById(R.id.{vid});",
                f"        if ({var} == null) {{",
                f"            throw new NullPointerException(\"Missing required view with ID: {vid}\");",
                "        }"]
        if inc:
            out.append(f"        {inc} {n} = {inc}.bind({var});")
    args = ", ".join([f"({root_type}) rootView"] + [n if inc else f"({t}) {n}" for n, t, _, inc in fields])
    out += [f"        return new {cls}({args});", "    }", "}", ""]
    return cls, "\n".join(out)


def main(res_layout, out_dir, pkg, rpkg):
    dest = os.path.join(out_dir, *pkg.split("."))
    os.makedirs(dest, exist_ok=True)
    wanted = set()
    for name in sorted(os.listdir(res_layout)):
        if not name.endswith(".xml"):
            continue
        cls, text = generate(os.path.join(res_layout, name), pkg, rpkg)
        wanted.add(cls + ".java")
        target = os.path.join(dest, cls + ".java")
        # rewrite only what changed, so an unchanged build does not recompile
        if not os.path.exists(target) or open(target, encoding="utf-8").read() != text:
            with open(target, "w", encoding="utf-8") as f:
                f.write(text)
    for name in os.listdir(dest):
        if name not in wanted:
            os.remove(os.path.join(dest, name))


if __name__ == "__main__":
    main(*sys.argv[1:5])
