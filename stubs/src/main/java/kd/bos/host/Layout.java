// Stand-in for the Kingdee Cosmic platform: a form's layout, read from forms/<formId>.txt on the
// class path. Lines: "@entity <entity>" (the data the form edits; default: the entity named as the
// form, if it has a schema), "@plugin <class>" (in order), "@type form|list|bill|mobile|report",
// "@bill <entity>" (the bill a list shows), then one control a line: "<key> <ControlClass> [args]"
// where the class is a simple name of kd.bos.form.control, .container, .field, .chart,
// kd.bos.ext.form.control or kd.bos.list; a Toolbar's args are its items, "item=operation" binding
// an operation ("item=operation:donothing" one of type donothing, which does no stored work).
// Fields and entries of the entity are controls of their own without a line.
package kd.bos.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;

public final class Layout {

    private static final String[] PACKAGES = {"kd.bos.form.control.", "kd.bos.form.container.", "kd.bos.form.field.",
        "kd.bos.form.chart.", "kd.bos.ext.form.control.", "kd.bos.ext.form.container.", "kd.bos.list.", "kd.bos.report.", "kd.bos.form.cardentry."};

    private final String formId;
    private String entity;
    private String type = "form";
    private String billEntity;
    private final List<String> plugins = new ArrayList<>();
    private final Map<String, String[]> controls = new LinkedHashMap<>();

    private Layout(String formId) {
        this.formId = formId;
    }

    public static boolean exists(String formId) {
        return formId != null && Layout.class.getClassLoader().getResource("forms/" + formId + ".txt") != null;
    }

    public static Layout read(String formId) {
        Layout layout = new Layout(formId);
        InputStream in = Layout.class.getClassLoader().getResourceAsStream("forms/" + formId + ".txt");
        if (in == null) {
            throw new IllegalArgumentException("form has no layout: " + formId);
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int hash = line.indexOf('#');
                String text = (hash >= 0 ? line.substring(0, hash) : line).trim();
                if (text.isEmpty()) {
                    continue;
                }
                String[] w = text.split("\\s+");
                switch (w[0]) {
                    case "@entity": layout.entity = w[1]; break;
                    case "@plugin": layout.plugins.add(w[1]); break;
                    case "@type": layout.type = w[1]; break;
                    case "@bill": layout.billEntity = w[1]; break;
                    default: layout.controls.put(w[0], Arrays.copyOfRange(w, 1, w.length));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (layout.entity == null && EntityMetadataCache.exists(formId)) {
            layout.entity = formId;
        }
        return layout;
    }

    public String getFormId() {
        return formId;
    }

    public String getEntity() {
        return entity;
    }

    public String getType() {
        return type;
    }

    public String getBillEntity() {
        return billEntity;
    }

    public List<String> getPlugins() {
        return plugins;
    }

    public java.util.Set<String> getControlKeys() {
        return controls.keySet();
    }

    /** The declared control of a key: {class name, args...}, or null. */
    public String[] getControl(String key) {
        return controls.get(key);
    }

    /** The class of a control type name. */
    public static Class<?> controlClass(String simpleName) {
        for (String p : PACKAGES) {
            try {
                return Class.forName(p + simpleName);
            } catch (ClassNotFoundException e) {
                // next package
            }
        }
        throw new IllegalArgumentException("no control class " + simpleName);
    }
}
