// Stand-in for the platform: the server side of an open form. It runs the form's events through its plug-ins and
// prints, one a line, what it sends to the client. What needs the host (forms to show, closing, clicks the client
// answers later) is kept until the host takes it.
package kd.bos.mvc.form;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.base.BaseShowParameter;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryState;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.param.service.IParameterReaderService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.upload.UploadOption;

/**
 * Holds a FormDataModel, the controls and plug-ins in the order they were added, a page cache
 * backed by a map, and the sets of hidden and disabled keys. open, doOperation, answerConfirm,
 * closedCallBack and beforeClosed drive the plug-ins, and each step calls every plug-in in the
 * order added; addPlugin also registers change-listening plug-ins on the model, so they hear only
 * changes made after they were added. Calls meant for the client print a line through the out
 * consumer instead. showForm also queues its parameter for takeShown, and showConfirm keeps only
 * the latest callback until answerConfirm. close and returnDataToParent only record what the host
 * reads back. setVisible and setEnable remember each key's state before its first change, so
 * flushStates prints only keys whose state now differs from that, then forgets them. getService
 * returns the view itself when it implements the asked type, else null.
 */
public class FormView implements IFormView, IClientViewProxy {

    private final FormShowParameter showParameter;
    private final String entity;
    private final FormDataModel model;
    private final Consumer<String> out;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, String> cache = new LinkedHashMap<>();
    private final Set<String> hidden = new LinkedHashSet<>();
    private final Set<String> disabled = new LinkedHashSet<>();
    private final Map<String, Boolean> changedVisible = new LinkedHashMap<>();
    private final Map<String, Boolean> changedEnable = new LinkedHashMap<>();
    private final Deque<Runnable> posted = new ArrayDeque<>();
    private final Deque<FormShowParameter> shown = new ArrayDeque<>();
    private final Deque<FormShowParameter> waiting = new ArrayDeque<>();
    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            cache.put(key, value);
        }
    };
    private FormView parent;
    private boolean parameterForm;
    private ConfirmCallBackListener confirm;
    private boolean closeRequested;
    private Object returnData;

    /** A form showing the data of the type; entity is the table a bill saves to (or null). */
    public FormView(FormShowParameter showParameter, String entity, MainEntityType dataType, Consumer<String> out) {
        this.showParameter = showParameter;
        this.entity = entity;
        this.model = new FormDataModel(dataType);
        this.out = out;
    }

    public void print(String line) {
        out.accept(line);
    }

    public void addControl(String key, Control control) {
        control.setKey(key);
        control.setView(this);
        controls.put(key, control);
    }

    public Collection<Control> getControls() {
        return controls.values();
    }

    public void addPlugin(IFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
        if (plugin instanceof IDataModelChangeListener) {
            model.addDataModelChangeListener((IDataModelChangeListener) plugin);
        }
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    public String getEntity() {
        return entity;
    }

    public FormView getParent() {
        return parent;
    }

    public void setParent(FormView parent) {
        this.parent = parent;
    }

    /** A public-parameter form opens with its saved parameters and saves its fields as them. */
    public void setParameterForm(boolean parameterForm) {
        this.parameterForm = parameterForm;
    }

    /** Opens the form: initialize, registerListener, then new data (or the stored row of a pk id) and afterBindData. */
    public void open() {
        EventObject e = new EventObject(this);
        for (IFormPlugin p : plugins) {
            p.initialize();
        }
        for (IFormPlugin p : plugins) {
            p.registerListener(e);
        }
        Object pk = showParameter instanceof BaseShowParameter ? ((BaseShowParameter) showParameter).getPkId() : null;
        DynamicObject stored = pk == null || entity == null ? null : ORM.create().loadSingle(entity, pk);
        if (stored != null) {
            model.loadFrom(stored);
        } else {
            BizDataEventArgs args = new BizDataEventArgs(this);
            for (IFormPlugin p : plugins) {
                p.createNewData(args);
            }
            model.createNewData();
            if (parameterForm) {
                model.loadValues(ServiceSvcFactory.getService(IParameterReaderService.class)
                        .loadPublicParameterFromCache(showParameter.getFormId()));
            }
            for (IFormPlugin p : plugins) {
                p.afterCreateNewData(e);
            }
        }
        afterCreateData();
        for (IFormPlugin p : plugins) {
            p.afterBindData(e);
        }
    }

    /** Between the new data and afterBindData (a list loads its rows here). */
    protected void afterCreateData() {
    }

    /**
     * beforeDoOperation; unless cancelled the operation runs ("save" writes a bill's data, or a parameter form's fields
     * as its public parameters; "newentry" adds a row to the form's first entry), then afterDoOperation.
     */
    public void doOperation(String key) {
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(this);
        for (IFormPlugin p : plugins) {
            p.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            print("operation " + key + " cancelled");
            return;
        }
        runOperation(key);
        print("operation " + key + " done");
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(this, key, new OperationResult(true));
        for (IFormPlugin p : plugins) {
            p.afterDoOperation(after);
        }
    }

    protected void runOperation(String key) {
        if ("newentry".equals(key)) {
            for (IDataEntityProperty p : model.getDataEntity().getDataEntityType().getProperties()) {
                if (((DynamicProperty) p).getItemType() != null) {
                    print("entry " + p.getName() + ": new row " + model.batchCreateNewEntryRow(p.getName(), 1)[0]);
                    return;
                }
            }
        }
        if ("save".equals(key) && entity != null && EntityMetadataCache.hasTable(entity)) {
            MainEntityType table = EntityMetadataCache.getDataEntityType(entity);
            DynamicObject data = model.getDataEntity();
            DynamicObject row = new DynamicObject(table);
            for (IDataEntityProperty p : table.getProperties()) {
                if (data.containsProperty(p.getName()) && ((DynamicProperty) p).getItemType() == null) {
                    row.set(p.getName(), FormDataModel.convert(p, data.get(p.getName())));
                }
            }
            Object pk = BusinessDataWriter.save(table, new Object[] {row})[0];
            data.set("id", pk);
            model.setDataChanged(false);
            print("saved " + entity + " " + pk);
        }
        if ("save".equals(key) && parameterForm) {
            String formId = showParameter.getFormId();
            DynamicObject data = model.getDataEntity();
            for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
                if (!"id".equals(p.getName()) && ((DynamicProperty) p).getItemType() == null) {
                    Object value = data.get(p.getName());
                    DB.update(DBRoute.base, "DELETE FROM t_bas_publicparameter WHERE fformid = ? AND fkey = ?",
                            new Object[] {formId, p.getName()});
                    if (value != null) {
                        DB.update(DBRoute.base, "INSERT INTO t_bas_publicparameter (fformid, fkey, fvalue) VALUES (?, ?, ?)",
                                new Object[] {formId, p.getName(), String.valueOf(value)});
                    }
                }
            }
            model.setDataChanged(false);
            print("saved parameter " + formId);
        }
    }

    /** The answer to the open confirm box. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirm;
        if (listener == null) {
            print("no confirm box is open");
            return;
        }
        confirm = null;
        listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, result));
    }

    /** Tells the plug-in named by the show parameter's close callback what the closed form returned. */
    public void closedCallBack(FormShowParameter closed, Object data) {
        if (closed.getCloseCallBack() != null && closed.getCloseCallBack().getPlugin() instanceof IFormPlugin) {
            ((IFormPlugin) closed.getCloseCallBack().getPlugin())
                    .closedCallBack(new ClosedCallBackEvent(this, closed.getCloseCallBack().getActionId(), data));
        }
    }

    public void beforeClosed() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        for (IFormPlugin p : plugins) {
            p.beforeClosed(e);
        }
    }

    /** Queues what the client will send back after this request (e.g. a click the server asked for). */
    public void post(Runnable event) {
        posted.add(event);
    }

    /** Runs the queued client events; false when there were none. */
    public boolean runPosted() {
        boolean any = !posted.isEmpty();
        while (!posted.isEmpty()) {
            posted.poll().run();
        }
        return any;
    }

    /** The next form shown by a plug-in that the host has not opened yet, or null. */
    public FormShowParameter takeShown() {
        return shown.poll();
    }

    /** A shown form that the host does not hold; it answers with the "return" command. */
    public void addWaiting(FormShowParameter parameter) {
        waiting.push(parameter);
    }

    public FormShowParameter takeWaiting() {
        return waiting.poll();
    }

    public boolean isCloseRequested() {
        return closeRequested;
    }

    public Object getReturnData() {
        return returnData;
    }

    /** Prints the keys shown or hidden, enabled or disabled since the last call (each with its state then). */
    public void flushStates() {
        printStates(changedVisible, hidden, "shown: ", "hidden: ");
        printStates(changedEnable, disabled, "enabled: ", "disabled: ");
    }

    private void printStates(Map<String, Boolean> changed, Set<String> offKeys, String on, String off) {
        List<String> yes = new ArrayList<>();
        List<String> no = new ArrayList<>();
        changed.forEach((k, wasOn) -> {
            if (wasOn == offKeys.contains(k)) {
                (wasOn ? no : yes).add(k);
            }
        });
        if (!yes.isEmpty()) {
            print(on + String.join(", ", yes));
        }
        if (!no.isEmpty()) {
            print(off + String.join(", ", no));
        }
        changed.clear();
    }

    /** Lines telling the form's field values, entries, control states, hidden and disabled keys and page cache. */
    public List<String> describe() {
        List<String> lines = new ArrayList<>();
        lines.add("form " + showParameter.getFormId() + " " + SerializationUtils.toJsonString(showParameter.getCustomParams()));
        DynamicObject data = model.getDataEntity();
        for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
            if (((DynamicProperty) p).getItemType() == null) {
                lines.add("field " + p.getName() + " = " + data.get(p.getName()));
            } else {
                List<DynamicObject> rows = model.getEntryEntity(p.getName());
                lines.add("entry " + p.getName() + ": " + rows.size() + " rows");
                for (int i = 0; i < rows.size(); i++) {
                    lines.add("  row " + i + ": " + rows.get(i));
                }
            }
        }
        controls.forEach((k, c) -> {
            if (!c.getState().isEmpty()) {
                lines.add("control " + k + ": " + c.getState());
            }
        });
        lines.add("hidden: " + String.join(", ", hidden));
        lines.add("disabled: " + String.join(", ", disabled));
        cache.forEach((k, v) -> lines.add("page cache " + k + " = " + (v != null && v.length() > 300 ? v.substring(0, 300) + "..." : v)));
        return lines;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    public FormDataModel getFormModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public <T> T getService(Class<T> type) {
        return type.isInstance(this) ? type.cast(this) : null;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        print("show form " + parameter.getFormId() + " " + parameter.getOpenStyle().getShowType()
                + (parameter.getCloseCallBack() == null ? "" : " callback " + parameter.getCloseCallBack().getActionId())
                + " params " + SerializationUtils.toJsonString(parameter.getCustomParams()));
        shown.add(parameter);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener callBack) {
        confirm = callBack;
        print("confirm (" + options + "): " + msg);
    }

    @Override
    public void showTipNotification(String msg) {
        print("tip: " + msg);
    }

    @Override
    public void showTipNotification(String msg, int duration) {
        showTipNotification(msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        print("success: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg, int duration) {
        showSuccessNotification(msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        print("error: " + msg);
    }

    @Override
    public void showErrMessage(String errMsg, String title) {
        print("error message (" + title + "): " + errMsg);
    }

    @Override
    public void showMessage(String msg) {
        print("message: " + msg);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            setState(hidden, changedVisible, key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            setState(disabled, changedEnable, key, enable);
        }
    }

    private static void setState(Set<String> offKeys, Map<String, Boolean> changed, String key, Boolean on) {
        changed.putIfAbsent(key, !offKeys.contains(key));
        if (Boolean.TRUE.equals(on)) {
            offKeys.remove(key);
        } else {
            offKeys.add(key);
        }
    }

    @Override
    public void close() {
        closeRequested = true;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        print("return to parent: " + SerializationUtils.toJsonString(data));
    }

    @Override
    public void showUpload(UploadOption option, String actionId) {
        print("upload dialog " + actionId + ": " + SerializationUtils.toJsonString(option));
    }

    @Override
    public void showPictureView(String[] urls, int index) {
        print("picture view " + Arrays.toString(urls) + " at " + index);
    }

    @Override
    public void showFieldTip(FieldTip tip) {
        print("field tip " + tip.getFieldKey() + (tip.isSuccess() ? " passed: " : ": ") + tip.getTip());
    }

    @Override
    public void updateView() {
        print("update view");
    }

    @Override
    public void updateView(String key) {
        print("update view " + key);
        if (model.getDataEntity().getDataEntityType().getProperty(key) instanceof DynamicProperty
                && ((DynamicProperty) model.getDataEntity().getDataEntityType().getProperty(key)).getItemType() != null) {
            List<DynamicObject> rows = model.getEntryEntity(key);
            for (int i = 0; i < rows.size(); i++) {
                print("  row " + i + ": " + rows.get(i));
            }
        }
    }

    @Override
    public void openUrl(String url) {
        print("open url " + url);
    }

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        print("invoke " + key + "." + methodName + " " + SerializationUtils.toJsonString(args));
    }

    @Override
    public EntryState getEntryState(String key) {
        return ((AbstractGrid) controls.get(key)).getEntryState();
    }
}
