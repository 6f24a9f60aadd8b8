// Stand-in host, forms mode: reads form commands, one a line, and prints what the forms did after each. Forms are
// read from their layouts (FormLayout); the open forms make a stack, the top one takes the commands. A form shown
// by a plug-in opens on top when it has a layout; one without (e.g. ide_plugins) waits for "return JSON".
package kd.bos.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.UploadControl;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.watermark.WaterMarkCache;
import kd.bos.ext.form.control.Listbox;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListView;

public class FormsHost {

    private final PrintStream out;
    private final Deque<FormView> stack = new ArrayDeque<>();
    private final Map<FormView, FormLayout> layouts = new HashMap<>();
    private final Map<String, Map<String, Object>> uploads = new HashMap<>();
    private List<String> lines = new ArrayList<>();

    public FormsHost(PrintStream out) {
        this.out = out;
        EntityMetadataCache.setFallback(formId -> {
            FormLayout layout = FormLayout.load(formId);
            return layout == null ? null : layout.dataType();
        });
    }

    public void run(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            if ("quit".equals(line.trim())) {
                return;
            }
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                out.println("> " + line.trim());
                execute(line);
            }
        }
    }

    /** Runs one command; answers (and prints) the lines telling what the forms did. */
    public List<String> execute(String command) {
        lines = new ArrayList<>();
        try {
            dispatch(command.trim());
            settle();
        } catch (RuntimeException e) {
            e.printStackTrace();
            print("error: " + e);
        }
        return lines;
    }

    private void print(String line) {
        lines.add(line);
        out.println(line);
    }

    private void dispatch(String command) {
        String[] t = command.split("\\s+");
        String rest2 = t.length > 2 ? command.split("\\s+", 3)[2] : "";
        if ("open".equals(t[0])) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(arg(t, 1));
            for (int i = 2; i < t.length; i++) {
                String[] kv = t[i].split("=", 2);
                parameter.setCustomParam(kv[0], kv.length < 2 ? "" : parseValue(kv[1]));
            }
            open(parameter, null);
            return;
        }
        FormView view = stack.peek();
        if (view == null) {
            throw new IllegalStateException("no form is open");
        }
        switch (t[0]) {
            case "set":
                set(view, arg(t, 1), rest2);
                break;
            case "click":
                control(view, arg(t, 1), Control.class).fireClick();
                break;
            case "item":
                control(view, arg(t, 1), Toolbar.class).fireItemClick(arg(t, 2));
                String operation = layouts.get(view).operations.get(arg(t, 2));
                if (operation != null) {
                    view.doOperation(operation);
                }
                break;
            case "tree":
            case "expand":
                node(view, t[0], arg(t, 1), arg(t, 2));
                break;
            case "search":
                control(view, arg(t, 1), Search.class).fireSearch(rest2);
                break;
            case "row":
            case "dblrow":
                int row = Integer.parseInt(arg(t, 2));
                view.getFormModel().setEntryCurrentRowIndex(arg(t, 1), row);
                control(view, arg(t, 1), AbstractGrid.class).fireRowClick(row, "dblrow".equals(t[0]));
                break;
            case "tab":
                control(view, arg(t, 1), Tab.class).fireTabSelected(arg(t, 2));
                break;
            case "listbox":
                control(view, arg(t, 1), Listbox.class).fireListboxClick(arg(t, 2));
                break;
            case "upload":
                upload(view, arg(t, 1), rest2);
                break;
            case "remove":
                Map<String, Object> file = uploads.getOrDefault(rest2, new LinkedHashMap<>(Map.of("url", rest2)));
                control(view, arg(t, 1), UploadControl.class).fireUpload(new Object[] {file}, true);
                break;
            case "select":
                ((ListView) view).select(Arrays.asList(arg(t, 1).split(",")));
                break;
            case "op":
                view.doOperation(arg(t, 1));
                break;
            case "confirm":
                view.answerConfirm("yes".equalsIgnoreCase(arg(t, 1)) ? MessageBoxResult.Yes : MessageBoxResult.No);
                break;
            case "return":
                FormShowParameter waiting = view.takeWaiting();
                if (waiting == null) {
                    throw new IllegalStateException("no shown form waits for data");
                }
                Object data = parseValue(command.substring(t[0].length()).trim());
                print(waiting.getFormId() + " returned " + SerializationUtils.toJsonString(data));
                view.closedCallBack(waiting, data);
                break;
            case "close":
                view.close();
                break;
            case "show":
                view.flushStates();
                view.describe().forEach(this::print);
                break;
            default:
                throw new IllegalArgumentException("unknown command " + t[0]);
        }
    }

    private static String arg(String[] t, int i) {
        if (i >= t.length) {
            throw new IllegalArgumentException("missing argument " + i + " of " + t[0]);
        }
        return t[i];
    }

    /** JSON when it looks like JSON, else the text; "null" is null, "true" and "false" are booleans. */
    private static Object parseValue(String text) {
        if ("null".equals(text)) {
            return null;
        }
        if ("true".equals(text) || "false".equals(text)) {
            return Boolean.valueOf(text);
        }
        return text.startsWith("{") || text.startsWith("[") ? JSON.parse(text) : text;
    }

    private static <T> T control(FormView view, String key, Class<T> type) {
        Object control = view.getControl(key);
        if (!type.isInstance(control)) {
            throw new IllegalArgumentException("form " + view.getFormShowParameter().getFormId() + " has no "
                    + type.getSimpleName() + " " + key);
        }
        return type.cast(control);
    }

    private void set(FormView view, String field, String value) {
        int row = -1;
        if (view.getFormModel().entryOf(field) != null && value.matches(".*\\s-?\\d+")) {
            row = Integer.parseInt(value.substring(value.lastIndexOf(' ') + 1));
            value = value.substring(0, value.lastIndexOf(' ')).trim();
        }
        Object v = "null".equals(value) ? null : value;
        if (row < 0) {
            view.getModel().setValue(field, v);
        } else {
            view.getModel().setValue(field, v, row);
        }
    }

    private void node(FormView view, String command, String key, String nodeId) {
        if (view instanceof TreeListView) {
            if ("tree".equals(command)) {
                ((TreeListView) view).clickNode(nodeId);
            } else {
                ((TreeListView) view).expandNode(nodeId);
            }
            return;
        }
        TreeView tree = control(view, key, TreeView.class);
        if ("tree".equals(command)) {
            tree.fireNodeClick(tree.getParentId(nodeId), nodeId);
        } else {
            tree.fireQueryChildren(tree.getParentId(nodeId), nodeId);
        }
    }

    private void upload(FormView view, String key, String path) {
        File file = new File(path);
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + path, e);
        }
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(file.getName(), bytes, 3600);
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("url", url);
        map.put("name", file.getName());
        map.put("uid", "rc-upload-" + UUID.randomUUID().toString().substring(0, 8));
        uploads.put(url, map);
        print("uploaded " + SerializationUtils.toJsonString(map));
        control(view, key, UploadControl.class).fireUpload(new Object[] {map}, false);
    }

    /** Opens a form from its layout on top of the stack and runs its opening events. */
    private void open(FormShowParameter parameter, FormView parent) {
        String formId = parameter.getFormId();
        FormLayout layout = FormLayout.load(formId);
        if (layout == null) {
            throw new IllegalArgumentException("no layout forms/" + formId + ".json");
        }
        print("open " + formId);
        print("watermark " + SerializationUtils.toJsonString(WaterMarkCache.loadFromCache(formId)));
        FormView view;
        if ("treelist".equals(layout.type)) {
            view = new TreeListView(parameter, layout.entity, layout.listFields, layout.dataType(), this::print);
        } else if ("list".equals(layout.type)) {
            view = new ListView(parameter, layout.entity, layout.listFields, layout.dataType(), this::print);
        } else {
            view = new FormView(parameter, layout.entity, layout.dataType(), this::print);
        }
        view.setParent(parent);
        view.setParameterForm("param".equals(layout.type));
        layout.createControls().forEach(view::addControl);
        for (String plugin : layout.plugins) {
            view.addPlugin((IFormPlugin) TypesContainer.createInstance(plugin));
        }
        stack.push(view);
        layouts.put(view, layout);
        view.open();
    }

    /** Handles what the forms asked of the host (client events, shown forms, closing) until nothing is left. */
    private void settle() {
        for (int round = 0; round < 100; round++) {
            boolean busy = false;
            for (FormView view : new ArrayList<>(stack)) {
                busy |= view.runPosted();
                FormShowParameter shown;
                while ((shown = view.takeShown()) != null) {
                    busy = true;
                    if (FormLayout.load(shown.getFormId()) == null) {
                        view.addWaiting(shown);
                    } else {
                        open(shown, view);
                    }
                }
                if (view.isCloseRequested() && stack.contains(view)) {
                    busy = true;
                    close(view);
                }
            }
            if (!busy) {
                break;
            }
        }
        for (FormView view : stack) {
            view.flushStates();
        }
    }

    private void close(FormView view) {
        view.beforeClosed();
        view.flushStates();
        stack.remove(view);
        layouts.remove(view);
        print("closed " + view.getFormShowParameter().getFormId());
        if (view.getParent() != null) {
            view.getParent().closedCallBack(view.getFormShowParameter(), view.getReturnData());
        }
    }
}
