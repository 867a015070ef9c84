// Stand-in for the Kingdee Cosmic platform: a form page built from its layout, with its plug-ins,
// model, page cache and controls. It raises the events as the platform does (open: preOpenForm,
// where the licence gate of License* plug-ins runs, then initialize, registerListener,
// afterCreateNewData or afterLoadData, beforeBindData, afterBindData) and records what it shows.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.Display;
import kd.bos.host.Layout;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.cache.PageCache;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {

    private static final Map<String, FormView> VIEWS = new ConcurrentHashMap<>();

    protected final FormShowParameter parameter;
    protected final Layout layout;
    protected final FormView parent;
    protected final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    protected final FormDataModel model;
    private final IPageCache pageCache;
    private final Map<String, Map<String, Object>> states = new LinkedHashMap<>();
    private final List<String> shown = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private final List<ConfirmCallBackListener> confirms = new ArrayList<>();
    private Object returnData;
    private boolean closed;

    protected FormView(FormShowParameter parameter, Layout layout, FormView parent) {
        this.parameter = parameter;
        this.layout = layout;
        this.parent = parent;
        if (parameter.getPageId() == null) {
            parameter.setPageId(java.util.UUID.randomUUID().toString().replace("-", ""));
        }
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
        }
        this.pageCache = new PageCache(parameter.getPageId());
        MainEntityType type;
        if (layout.getEntity() != null) {
            type = EntityMetadataCache.getDataEntityType(layout.getEntity());
        } else {
            type = new MainEntityType(layout.getFormId());
            type.setStored(false);
        }
        this.model = new FormDataModel(this, type);
    }

    /** Builds a view of a form and its plug-ins, raising no event (tests bind gated plug-ins so). */
    public static FormView create(FormShowParameter parameter, FormView parent) {
        Layout layout = Layout.read(layoutId(parameter));
        FormView view;
        switch (layout.getType()) {
            case "list": view = new kd.bos.mvc.list.ListView(parameter, layout, parent); break;
            case "bill": view = new kd.bos.mvc.bill.BillView(parameter, layout, parent); break;
            case "report": view = new kd.bos.mvc.report.ReportView(parameter, layout, parent); break;
            default: view = new FormView(parameter, layout, parent);
        }
        for (String className : layout.getPlugins()) {
            try {
                IFormPlugin plugin = (IFormPlugin) Class.forName(className).newInstance();
                plugin.setView(view);
                view.plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + className + " of " + parameter.getFormId() + ": " + e, e);
            }
        }
        VIEWS.put(parameter.getPageId(), view);
        if (parent != null) {
            parent.children.add(view);
        }
        return view;
    }

    /** The platform's list form bos_list shows a bill's list: its layout is the bill's list layout <bill>_list. */
    private static String layoutId(FormShowParameter p) {
        return "bos_list".equals(p.getFormId()) && p instanceof ListShowParameter ? ((ListShowParameter) p).getBillFormId() + "_list" : p.getFormId();
    }

    /** Opens a form as the platform does; null when a plug-in (the licence gate) cancels it. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        FormView view = create(parameter, parent);
        kd.bos.form.events.LoadCustomControlMetasArgs metas = new kd.bos.form.events.LoadCustomControlMetasArgs(parameter);
        for (IFormPlugin p : view.plugins) {
            p.loadCustomControlMetas(metas);
        }
        if (!metas.getItems().isEmpty()) {
            view.setState(view.getFormId(), "customControlMetas", metas.getItems());
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        for (IFormPlugin p : view.plugins) {
            p.preOpenForm(pre);
            if (pre.isCancel()) {
                Display.add("[" + parameter.getFormId() + "] not opened: " + pre.getCancelMessage());
                VIEWS.remove(parameter.getPageId());
                if (parent != null) {
                    parent.children.remove(view);
                }
                return null;
            }
        }
        view.raiseOpenEvents();
        return view;
    }

    /** initialize, registerListener, data, beforeBindData, afterBindData. */
    public void raiseOpenEvents() {
        EventObject e = new EventObject(this);
        for (IFormPlugin p : plugins) {
            p.initialize();
        }
        for (IFormPlugin p : plugins) {
            p.registerListener(e);
        }
        Object pk = pkToLoad();
        if (pk != null) {
            model.load(pk);
            for (IFormPlugin p : plugins) {
                p.afterLoadData(e);
            }
        } else {
            // new data is filled in init state: values set in afterCreateNewData raise no propertyChanged
            model.beginInit();
            for (IFormPlugin p : plugins) {
                p.afterCreateNewData(e);
            }
            model.endInit();
        }
        for (IFormPlugin p : plugins) {
            p.beforeBindData(e);
        }
        for (IFormPlugin p : plugins) {
            p.afterBindData(e);
        }
    }

    /** The pk of the object the view opens on, if it opens one. */
    protected Object pkToLoad() {
        return null;
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    public Layout getLayout() {
        return layout;
    }

    public List<FormView> getChildren() {
        return children;
    }

    public static FormView find(String pageId) {
        return VIEWS.get(pageId);
    }

    public static void clearAll() {
        VIEWS.clear();
    }

    // ------------------------------------------------------------ what it shows

    public void record(String line) {
        shown.add(line);
        Display.add("[" + parameter.getFormId() + "] " + line);
    }

    public List<String> getShown() {
        return shown;
    }

    public void setState(String key, String name, Object value) {
        states.computeIfAbsent(key, k -> new LinkedHashMap<>()).put(name, value);
    }

    public Map<String, Map<String, Object>> getStates() {
        return states;
    }

    public Object getState(String key, String name) {
        Map<String, Object> s = states.get(key);
        return s == null ? null : s.get(name);
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    public List<ConfirmCallBackListener> getConfirms() {
        return confirms;
    }

    // ------------------------------------------------------------ IFormView

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = newControl(key);
            if (c == null) {
                OnGetControlArgs e = new OnGetControlArgs(this, key);
                for (IFormPlugin p : plugins) {
                    p.onGetControl(e);
                }
                if (e.getControl() == null) {
                    return null;
                }
                controls.put(key, e.getControl());
                return (T) e.getControl();
            }
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return (T) c;
    }

    private Control newControl(String key) {
        String[] declared = layout.getControl(key);
        String className = null;
        if (declared != null) {
            className = declared.length > 0 ? declared[0] : "Control";
        } else if (model.getDataEntityType() != null && model.getDataEntityType().getProperties().size() > 0) {
            IDataEntityProperty p = findProperty(key);
            if (p == null) {
                return null;
            }
            className = p instanceof EntryProp ? "EntryGrid" : p instanceof BasedataProp ? "BasedataEdit"
                    : p instanceof ComboProp ? "ComboEdit" : p instanceof DateTimeProp ? "DateEdit" : "FieldEdit";
        } else {
            return null;
        }
        try {
            return (Control) Layout.controlClass(className).newInstance();
        } catch (IllegalArgumentException e) {
            if (declared == null) {
                return new kd.bos.form.field.FieldEdit();
            }
            throw e;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private IDataEntityProperty findProperty(String key) {
        MainEntityType type = model.getDataEntityType();
        if (type.getProperty(key) != null) {
            return type.getProperty(key);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperty(key) != null) {
                return ((EntryProp) p).getItemType().getProperty(key);
            }
        }
        return null;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return layout.getEntity();
    }

    @Override
    public String getFormId() {
        return parameter.getFormId();
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    /**
     * Unlike the platform, which gives a view without its plug-ins, this returns the same
     * registered view as getView, with its plug-ins attached.
     */
    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    @Override
    public boolean existView(String pageId) {
        return getView(pageId) != null;
    }

    @Override
    public void activate() {
        record("activated");
    }

    /**
     * Does nothing in this stub, whereas the platform sends the given view's pending actions to
     * the client.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void showForm(FormShowParameter p) {
        record("show form " + p.getFormId() + " (" + p.getOpenStyle().getShowType()
                + (p.getOpenStyle().getTargetKey() == null ? "" : " in " + p.getOpenStyle().getTargetKey()) + ") " + p.getCustomParams()
                + (p.getCaption() == null ? "" : " \"" + p.getCaption() + "\"")
                + (p instanceof kd.bos.bill.BillShowParameter ? " pk " + ((kd.bos.bill.BillShowParameter) p).getPkId() + " " + p.getStatus() : "")
                + (p instanceof ListShowParameter ? " list " + ((ListShowParameter) p).getBillFormId() + " " + ((ListShowParameter) p).getListFilterParameter().getQFilters() : ""));
        if (Layout.exists(layoutId(p))) {
            // the platform hands a child page its custom params serialised: maps arrive as JSON objects
            p.setCustomParams(com.alibaba.fastjson.JSON.parseObject(com.alibaba.fastjson.JSON.toJSONString(p.getCustomParams())));
            open(p, this);
        }
    }

    @Override
    public void setStatus(kd.bos.bill.OperationStatus status) {
        parameter.setStatus(status);
        setState(getFormId(), "status", status);
    }

    @Override
    public void showMessage(String message) {
        record("message: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        record("tip: " + message);
    }

    @Override
    public void showTipNotification(String message, Integer duration) {
        // The duration is ignored, and the tip is recorded just as the one-argument form records
        // it.
        showTipNotification(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        record("success: " + message);
    }

    @Override
    public void showSuccessNotification(String message, Integer duration) {
        showSuccessNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        record("error: " + message);
    }

    @Override
    public void showErrMessage(String message, String title) {
        record("error: " + title + " " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, types, listener, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(message, detail, options, types, listener, null);
    }

    /**
     * In this stub, detail, types and btnNames are ignored. No dialog is shown: the listener is
     * queued and the message recorded, and the reply only arrives when answer is called with the
     * listener's callback id.
     */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
            Map<Integer, String> btnNames) {
        confirms.add(listener);
        record("confirm " + (listener == null ? "" : listener.getCallBackId()) + " (" + options + "): " + message);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
            Map<Integer, String> btnNames, String customValue) {
        // customValue is dropped here and never reaches the MessageBoxClosedEvent built by answer.
        showConfirm(message, detail, options, types, listener, btnNames);
    }

    @Override
    public void executeClientCommand(String methodName, Object... args) {
        record("client " + methodName + " " + com.alibaba.fastjson.JSON.toJSONString(args));
    }

    @Override
    public void showLoading(kd.bos.dataentity.entity.LocaleString text) {
        record("loading: " + text.getLocaleValue());
    }

    /**
     * Empty in this stub, whereas the platform hides the loading mask that showLoading put up.
     */
    @Override
    public void hideLoading() {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        setState(key, "metadata", metadata);
    }

    /** The proxy of the client: control methods called on the client are recorded. */
    public FormView getClientProxy() {
        return this;
    }

    public void invokeControlMethod(String key, String methodName, Object... args) {
        setState(key, "invoked", methodName);
        setState(key, methodName, java.util.Arrays.deepToString(args));
    }

    /** Binds the rows of the card entries to the client (entryGridBindData). */
    public void bindCardEntries() {
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof kd.bos.form.cardentry.CardEntry) {
                ((kd.bos.form.cardentry.CardEntry) c).bindData();
            }
        }
    }

    @Override
    public void showOperationResult(OperationResult result) {
        record("operation result: " + result);
    }

    @Override
    public void showOperationResult(OperationResult result, String title) {
        record("operation result " + title + ": " + result);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            setState(key, "visible", visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            setState(key, "enable", enable);
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        record("return to parent: " + data);
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        for (IFormPlugin p : plugins) {
            p.beforeClosed(e);
        }
        if (e.isCancel()) {
            return;
        }
        closed = true;
        record("closed");
        VIEWS.remove(getPageId());
        if (parent != null) {
            parent.children.remove(this);
            CloseCallBack callBack = parameter.getCloseCallBack();
            if (callBack != null) {
                ClosedCallBackEvent event = new ClosedCallBackEvent(parent, callBack.getActionId(), returnData);
                for (IFormPlugin p : parent.plugins) {
                    if (callBack.getPlugin() == p || callBack.getPlugin() == null
                            || p.getClass().getName().equals(callBack.getPlugin())) {
                        p.closedCallBack(event);
                    }
                }
            }
        }
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        FormOperate source = "delete".equals(operateKey) ? new kd.bos.form.operate.Delete(operateKey, this) : new FormOperate(operateKey, this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(source, selectedRows());
        for (IFormPlugin p : plugins) {
            p.beforeDoOperation(before);
        }
        OperationResult result;
        if (before.isCancel()) {
            result = new OperationResult();
            result.setSuccess(false);
        } else {
            result = doesNothing(operateKey) ? new OperationResult() : runOperation(operateKey);
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(source, operateKey, result);
        for (IFormPlugin p : plugins) {
            p.afterDoOperation(after);
        }
        record("operation " + operateKey + ": " + result);
        return result;
    }

    /** An operation the layout binds as "item=key:donothing": the platform does no work of its own. */
    private boolean doesNothing(String operateKey) {
        for (String key : layout.getControlKeys()) {
            for (String declared : layout.getControl(key)) {
                if (declared.endsWith("=" + operateKey + ":donothing")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** What the platform does for an operation of this view. */
    protected OperationResult runOperation(String operateKey) {
        MainEntityType type = model.getDataEntityType();
        if (!type.isStored()) {
            return new OperationResult();
        }
        return OperationServiceHelper.executeOperate(operateKey, type.getName(), new DynamicObject[] {model.getDataEntity()});
    }

    protected kd.bos.entity.datamodel.ListSelectedRowCollection selectedRows() {
        return null;
    }

    /**
     * Empty in this stub, whereas the platform pushes the model's current values to the client's
     * controls, so nothing here depends on this being called.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void openUrl(String url) {
        record("open url " + url);
    }

    // ------------------------------------------------------------ events the host raises

    /** A click on a control (button, label, ...). */
    public void click(String key) {
        Control c = getControl(key);
        if (c == null) {
            throw new IllegalArgumentException("no control " + key + " on " + getFormId());
        }
        c.click();
    }

    /** The toolbar that declares an item of that key (plug-ins may listen by item key), or null. */
    public Toolbar toolbarOfItem(String itemKey) {
        for (String key : layout.getControlKeys()) {
            String[] declared = layout.getControl(key);
            for (int i = 1; "Toolbar".equals(declared[0]) && i < declared.length; i++) {
                if (declared[i].equals(itemKey) || declared[i].startsWith(itemKey + "=")) {
                    return getControl(key);
                }
            }
        }
        return null;
    }

    /** A click on a toolbar item; an item bound to an operation then runs it. */
    public void itemClick(String toolbarKey, String itemKey) {
        Control c = getControl(toolbarKey);
        if (!(c instanceof Toolbar)) {
            throw new IllegalArgumentException("no toolbar " + toolbarKey + " on " + getFormId());
        }
        String operation = null;
        String[] declared = layout.getControl(toolbarKey);
        for (int i = 1; declared != null && i < declared.length; i++) {
            if (declared[i].startsWith(itemKey + "=")) {
                operation = declared[i].substring(itemKey.length() + 1).split(":")[0];
            }
        }
        if (((Toolbar) c).itemClick(itemKey, operation) && operation != null) {
            invokeOperation(operation);
        }
    }

    /** The user answered the confirmation of a callback id. */
    public void answer(String callBackId, MessageBoxResult result, String customValue) {
        ConfirmCallBackListener listener = null;
        for (ConfirmCallBackListener l : confirms) {
            if (l != null && l.getCallBackId().equals(callBackId)) {
                listener = l;
            }
        }
        if (listener == null) {
            throw new IllegalArgumentException("no confirmation " + callBackId + " on " + getFormId());
        }
        confirms.remove(listener);
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, callBackId, result, customValue);
        for (IFormPlugin p : plugins) {
            if (listener.getPlugin() == null || listener.getPlugin() == p) {
                p.confirmCallBack(e);
            }
        }
    }

    /**
     * The delay is ignored: every plug-in's clientCallBack runs at once, inside this call, instead
     * of after the client waits and calls back.
     */
    @Override
    public void addClientCallBack(String name, int delay) {
        kd.bos.form.events.ClientCallBackEvent e = new kd.bos.form.events.ClientCallBackEvent(this, name);
        for (IFormPlugin p : new java.util.ArrayList<>(plugins)) {
            p.clientCallBack(e);
        }
    }

    /** A custom control's event. */
    public void customEvent(String key, String eventName, String eventArgs) {
        CustomEventArgs e = new CustomEventArgs(getControl(key), key, eventName, eventArgs);
        for (IFormPlugin p : plugins) {
            p.customEvent(e);
        }
    }
}
