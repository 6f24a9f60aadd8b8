// Stand-in host: the layout of a form, read from forms/<formId>.json on the classpath. It names the form's kind
// ("form", "bill", "param" (a public-parameter form), "list" or "treelist"), its plug-ins, the entity a bill saves to
// or a list shows (with the list's fields), its controls (key -> control type), its fields (key -> field type), its
// entries (key -> their fields) and the operations of toolbar items (item key -> operation key).
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.PictureProp;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.BillList;

public final class FormLayout {

    private static final Map<String, Class<? extends Control>> CONTROL_TYPES = new LinkedHashMap<>();

    static {
        for (Class<? extends Control> c : List.of(Control.class, Button.class, Label.class, Search.class, TreeView.class,
                Toolbar.class, Container.class, Tab.class, CardEntry.class, EntryGrid.class, Listbox.class,
                BillList.class, Image.class, AttachmentPanel.class, FieldEdit.class, ComboEdit.class)) {
            CONTROL_TYPES.put(c.getSimpleName(), c);
        }
    }

    final String formId;
    final String type;
    final String entity;
    final String listFields;
    final List<String> plugins = new ArrayList<>();
    final Map<String, String> controls = new LinkedHashMap<>();
    final Map<String, String> fields = new LinkedHashMap<>();
    final Map<String, Map<String, String>> entries = new LinkedHashMap<>();
    final Map<String, String> operations = new LinkedHashMap<>();

    private FormLayout(String formId, JSONObject json) {
        this.formId = formId;
        this.type = json.getString("type") == null ? "form" : json.getString("type");
        this.entity = json.getString("entity");
        this.listFields = json.getString("listFields");
        if (json.getJSONArray("plugins") != null) {
            plugins.addAll(json.getJSONArray("plugins").toJavaList(String.class));
        }
        copy(json.getJSONObject("controls"), controls);
        copy(json.getJSONObject("fields"), fields);
        copy(json.getJSONObject("operations"), operations);
        JSONObject entryJson = json.getJSONObject("entries");
        if (entryJson != null) {
            for (String key : entryJson.keySet()) {
                Map<String, String> entryFields = new LinkedHashMap<>();
                copy(entryJson.getJSONObject(key), entryFields);
                entries.put(key, entryFields);
            }
        }
    }

    private static void copy(JSONObject from, Map<String, String> to) {
        if (from != null) {
            from.forEach((k, v) -> to.put(k, String.valueOf(v)));
        }
    }

    /** The layout of the form, or null when the classpath holds none. */
    public static FormLayout load(String formId) {
        try (InputStream in = FormLayout.class.getClassLoader().getResourceAsStream("forms/" + formId + ".json")) {
            if (in == null) {
                return null;
            }
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new FormLayout(formId, JSON.parseObject(text, Feature.OrderedField));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the layout of " + formId, e);
        }
    }

    /** The type of the form's data: an id (unless an entry has its own), the fields, and a collection property per entry. */
    public MainEntityType dataType() {
        MainEntityType type = new MainEntityType(formId);
        if (!fields.containsKey("id") && entries.values().stream().noneMatch(e -> e.containsKey("id"))) {
            type.addProperty("id", Object.class);
        }
        fields.forEach((k, t) -> type.addProperty(property(k, t)));
        entries.forEach((key, entryFields) -> {
            DynamicObjectType item = new DynamicObjectType(key);
            entryFields.forEach((k, t) -> item.addProperty(property(k, t)));
            type.addProperty(key, DynamicObjectCollection.class).setItemType(item);
        });
        return type;
    }

    private static DynamicProperty property(String name, String type) {
        if (type.startsWith("basedata:")) {
            DynamicProperty p = new DynamicProperty(name, Object.class);
            p.setRefEntity(type.substring("basedata:".length()));
            return p;
        }
        switch (type) {
            case "string":
            case "text":
            case "combo":
                return new DynamicProperty(name, String.class);
            case "picture":
                return new PictureProp(name);
            case "int":
                return withDefault(new DynamicProperty(name, Integer.class), 0);
            case "long":
                return new DynamicProperty(name, Long.class);
            case "decimal":
                return new DynamicProperty(name, BigDecimal.class);
            case "boolean":
                return withDefault(new DynamicProperty(name, Boolean.class), Boolean.FALSE);
            case "date":
                return new DynamicProperty(name, Date.class);
            default:
                throw new IllegalArgumentException("unknown field type " + type + " of " + name);
        }
    }

    private static DynamicProperty withDefault(DynamicProperty p, Object value) {
        p.setDefaultValue(value);
        return p;
    }

    /** The controls: those listed, then an editor for each field without one and a grid for each entry. */
    public Map<String, Control> createControls() {
        Map<String, Control> result = new LinkedHashMap<>();
        controls.forEach((k, t) -> result.put(k, newControl(t)));
        fields.forEach((k, t) -> result.putIfAbsent(k, "combo".equals(t) ? new ComboEdit() : new FieldEdit()));
        entries.forEach((key, entryFields) -> {
            result.putIfAbsent(key, new EntryGrid());
            entryFields.forEach((k, t) -> result.putIfAbsent(k, "combo".equals(t) ? new ComboEdit() : new FieldEdit()));
        });
        return result;
    }

    private static Control newControl(String type) {
        Class<? extends Control> c = CONTROL_TYPES.get(type);
        if (c == null) {
            throw new IllegalArgumentException("unknown control type " + type);
        }
        try {
            return c.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
