// Part of the host stand-in: an opened page. It builds its plug-ins from metadata, raises the page events in
// the platform's order, runs operations by their metadata type, keeps control state, visibility, tips and
// open message boxes, and hands a closing page's return data to its parent's close callback.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormPlugin;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.host.Host;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;

public class FormView implements IFormView, AbstractFormDataModel.Listener {
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.container.",
        "kd.bos.form.field.", "kd.bos.ext.form.control.", "kd.bos.form.cardentry.", "kd.bos.list."};

    /** An open message box, waiting for the user's answer. */
    public static class Confirm {
        public final String message;
        public final MessageBoxOptions options;
        public final String callBackId;
        /** the value the box hands back with the answer */
        public String customValue;

        Confirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
            this.message = message;
            this.options = options;
            this.callBackId = listener == null ? null : listener.getCallBackId();
        }
    }

    protected final FormShowParameter parameter;
    protected final JSONObject meta;
    protected final FormDataModel model;
    protected final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final PageCache pageCache = new PageCache();
    /**
     * Visibility, enablement, repaints, tips and message boxes are only recorded in these fields,
     * to be read back later; the platform sends them to the browser instead.
     */
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<FormView> shown = new ArrayList<>();
    private final List<String> updated = new ArrayList<>();
    private final Map<String, List<IFormPlugin>> clickListeners = new HashMap<>();
    private ListShowParameter picker;
    private Object returnData;
    private boolean opened;
    private boolean closed;

    public FormView(FormShowParameter parameter) {
        this(parameter, parameter.getFormId());
    }

    /** A page whose metadata (plug-ins, controls, operations, fields) is that of another id. */
    protected FormView(FormShowParameter parameter, String metaId) {
        this.parameter = parameter;
        this.meta = Metadata.form(metaId);
        this.model = new FormDataModel(Metadata.type(metaId), meta.getJSONObject("defaults"));
        this.model.setListener(this);
    }

    /** The plug-in classes of the page, in the order they run. */
    protected List<Object> pluginClassNames() {
        return meta.getJSONArray("plugins") == null ? new ArrayList<>() : meta.getJSONArray("plugins");
    }

    /** Builds the plug-ins and raises the open events; false when preOpenForm refused the page. */
    public boolean open() {
        for (Object className : pluginClassNames()) {
            plugins.add(newPlugin(String.valueOf(className)));
        }
        EventObject e = new EventObject(this);
        fire(p -> p.registerListener(e));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            closed = true;
            if (pre.getCancelMessage() != null) {
                notifications.add("tip:" + pre.getCancelMessage());
            }
            return false;
        }
        loadData();
        opened = true;
        return true;
    }

    protected void loadData() {
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        DynamicObject stored = pk == null || DynamicObject.toLong(pk) == 0L ? null : Store.load(parameter.getFormId(), pk);
        EventObject e = new EventObject(this);
        model.setInitialized(false);
        if (stored != null) {
            model.setDataEntity(stored);
            JSONObject types = meta.getJSONObject("types");
            for (String key : types == null ? new JSONObject().keySet() : types.keySet()) {
                if ("AttachmentPanel".equals(types.getString(key))) {
                    ((AttachmentPanel) getControl(key)).bindData(AttachmentServiceHelper.getAttachments(getFormId(), pk, key));
                }
            }
            fire(p -> p.afterLoadData(e));
        } else {
            model.createNewData();
            fire(p -> p.afterCreateNewData(e));
        }
        fire(p -> p.beforeBindData(e));
        model.setInitialized(true);
        fire(p -> p.afterBindData(e));
    }

    protected IFormPlugin newPlugin(String className) {
        IFormPlugin plugin = newInstance(className);
        plugin.setView(this);
        return plugin;
    }

    /** Raises an event on every plug-in of the page, in registration order. */
    public void fire(Consumer<IFormPlugin> event) {
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        fire(p -> p.propertyChanged(args));
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getFormId() {
        return parameter.getFormId();
    }

    @Override
    public String getEntityId() {
        return Metadata.entityOf(parameter.getFormId());
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = newControl(key);
            control.setKey(key);
            control.setView(this);
            JSONObject cards = meta.getJSONObject("cards");
            if (control instanceof EntryGrid && cards != null && cards.containsKey(key)) {
                ((EntryGrid) control).setEntryKey(cards.getString(key));
            }
            controls.put(key, control);
        }
        return (T) control;
    }

    private Control newControl(String key) {
        JSONObject types = meta.getJSONObject("types");
        String declared = types == null ? null : types.getString(key);
        if (declared != null) {
            for (String pkg : CONTROL_PACKAGES) {
                try {
                    return (Control) Class.forName(declared.contains(".") ? declared : pkg + declared).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException ignored) {
                    // try the next package
                }
            }
            throw new IllegalStateException("Unknown control type " + declared);
        }
        IDataEntityProperty p = model.getProperty(key);
        if (p instanceof DynamicCollectionProperty && "entry".equals(((DynamicProperty) p).getKind())) {
            return new EntryGrid();
        }
        if (p instanceof DynamicProperty) {
            String kind = ((DynamicProperty) p).getKind();
            return "basedata".equals(kind) || "mulbasedata".equals(kind) ? new BasedataEdit()
                    : "text".equals(kind) || "localetext".equals(kind) ? new TextEdit() : new FieldEdit();
        }
        return operationOf(key) != null ? new Button() : new Control();
    }

    /** The operation bound to a control in the form's metadata ("controls"), or null. */
    public String operationOf(String controlKey) {
        JSONObject bound = meta.getJSONObject("controls");
        return bound == null ? null : bound.getString(controlKey);
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return Host.page(parameter.getParentPageId());
    }

    @Override
    public IFormView getView(String pageId) {
        return Host.page(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        // Returns the same page as getView, with its plug-ins, whereas the platform gives the page
        // without its plug-ins.
        return Host.page(pageId);
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int rowIndex, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + rowIndex, value);
        }
    }

    /** Whether a control is shown: true unless a plug-in hid it. */
    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(visible.get(key));
    }

    /** Whether a control (or the cell of a row) can be edited: true unless a plug-in locked it. */
    public boolean isEnabled(String key) {
        return !Boolean.FALSE.equals(enabled.get(key));
    }

    public boolean isEnabled(String key, int rowIndex) {
        Boolean cell = enabled.get(key + "#" + rowIndex);
        return cell == null ? isEnabled(key) : cell;
    }

    @Override
    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
    }

    @Override
    public void updateView(String key) {
        // Only records the key; the platform repaints the control on the client.
        updated.add(key);
    }

    /** The keys repainted through updateView(key), in order. */
    public List<String> getUpdatedKeys() {
        return updated;
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        // The metadata is kept in the page cache as JSON under "controlmeta:" plus the key,
        // instead of being sent to the client as the platform does.
        pageCache.put("controlmeta:" + key, JSONObject.toJSONString(metadata));
    }

    @Override
    public void showForm(FormShowParameter child) {
        if (child.getParentPageId() == null) {
            child.setParentPageId(getPageId());
        }
        shown.add(Host.open(child));
    }

    /** The pages this page has opened, oldest first. */
    public List<FormView> getShownForms() {
        return shown;
    }

    public FormView lastShownForm() {
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add("tip:" + message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add("error:" + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add("success:" + message);
    }

    @Override
    public void showMessage(String message) {
        notifications.add("message:" + message);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        if (result.isSuccess()) {
            notifications.add("success:" + (result.getMessage() == null ? "" : result.getMessage()));
        } else {
            result.getAllErrorOrValidateInfo().forEach(i -> notifications.add("error:" + i.getMessage()));
        }
    }

    @Override
    public void showOperationResult(OperationResult result, String operateName) {
        showOperationResult(result);
    }

    /** Every tip, error, success and message shown, in order, each as "kind:text". */
    public List<String> getNotifications() {
        return notifications;
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        // The box is only queued. Nothing waits for an answer until answer() removes the box and
        // raises confirmCallBack, whereas the platform shows the box to the user.
        confirms.add(new Confirm(message, options, listener));
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        // detail, type and the button names are dropped, so getConfirms cannot give them back; the
        // platform shows them in the box.
        showConfirm(message, options, listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue) {
        showConfirm(message, options, listener);
        confirms.get(confirms.size() - 1).customValue = customValue;
    }

    public List<Confirm> getConfirms() {
        return confirms;
    }

    /** The user answers the newest open message box; every plug-in of the page hears the answer. */
    public void answer(MessageBoxResult result) {
        Confirm confirm = confirms.remove(confirms.size() - 1);
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, confirm.callBackId, result);
        e.setCustomVaule(confirm.customValue);
        fire(p -> p.confirmCallBack(e));
    }

    /** The OK button: an OK/Cancel box answers Yes. */
    public void answerOk() {
        answer(MessageBoxResult.Yes);
    }

    public void addClickListener(String key, IFormPlugin plugin) {
        List<IFormPlugin> listeners = clickListeners.computeIfAbsent(key, k -> new ArrayList<>());
        if (!listeners.contains(plugin)) {
            listeners.add(plugin);
        }
    }

    /**
     * The user clicks a button or other control: beforeClick and click on the plug-ins listening to it (on
     * all when none does), then its bound operation.
     */
    public void click(String key) {
        Control control = getControl(key);
        BeforeClickEvent before = new BeforeClickEvent(control);
        List<IFormPlugin> listeners = clickListeners.containsKey(key) ? clickListeners.get(key) : plugins;
        new ArrayList<>(listeners).forEach(p -> p.beforeClick(before));
        if (before.isCancel()) {
            return;
        }
        EventObject e = new EventObject(control);
        new ArrayList<>(listeners).forEach(p -> p.click(e));
        String op = operationOf(key);
        if (op != null) {
            invokeOperation(op);
        }
    }

    /** The user clicks a toolbar item: itemClick, then the operation bound to it, if any. */
    public void itemClick(String key) {
        String op = operationOf(key);
        IFormPlugin.BeforeItemClickEventArgs before = new IFormPlugin.BeforeItemClickEventArgs(this, key, op);
        fire(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent e = new ItemClickEvent(this, key, op);
        fire(p -> p.itemClick(e));
        if (op != null) {
            invokeOperation(op);
        }
    }

    /** A custom control sends an event to the page. */
    public void customEvent(String key, String eventName, String eventArgs) {
        CustomEventArgs e = new CustomEventArgs(getControl(key), key, eventName, eventArgs);
        fire(p -> p.customEvent(e));
    }

    /** The user selects rows of an entry grid; the first becomes the current row. */
    public void selectRows(String entryKey, int... rows) {
        ((EntryGrid) getControl(entryKey)).selectRows(rows);
    }

    /**
     * The user opens the picker of a base-data field: the field's before-picker listeners run, and the
     * picker lists the referenced entity's rows that pass their filters. Null when a listener cancelled it.
     */
    public List<DynamicObject> f7(String fieldKey, int rowIndex) {
        ListShowParameter picker = firePicker(fieldKey, rowIndex);
        if (picker == null) {
            return null;
        }
        List<DynamicObject> rows = Store.query(picker.getBillFormId(), picker.getListFilterParameter().getQFilters().toArray(new QFilter[0]));
        String orderBy = picker.getListFilterParameter().getOrderBy();
        if (orderBy != null) {
            rows.sort(java.util.Comparator.comparing(r -> r.getString(orderBy), java.util.Comparator.nullsFirst(String::compareTo)));
        }
        return rows;
    }

    /** The user clicks a base-data field's button: its listeners run, then the picker opens as a list page. */
    public void showF7(String fieldKey) {
        ListShowParameter picker = firePicker(fieldKey, -1);
        if (picker != null) {
            showForm(picker);
        }
    }

    /** The picker's list parameter after the field's before-picker listeners ran; null when one cancelled it. */
    private ListShowParameter firePicker(String fieldKey, int rowIndex) {
        DynamicProperty p = (DynamicProperty) model.getProperty(fieldKey);
        ListShowParameter picker = new ListShowParameter();
        picker.setBillFormId(p.getRefEntity());
        picker.setFormId("bos_listf7");
        this.picker = picker;
        // The field's own filters, serialised as the platform hands them to a picker (none in metadata).
        picker.setCustomParam("_otherFilters_", "[]");
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(getControl(fieldKey), p, rowIndex, picker);
        Control control = getControl(fieldKey);
        if (control instanceof BasedataEdit) {
            for (BeforeF7SelectListener l : ((BasedataEdit) control).getBeforeF7SelectListeners()) {
                l.beforeF7Select(e);
            }
        }
        if (e.isCancel()) {
            return null;
        }
        picker.getListFilterParameter().getQFilters().addAll(0, e.getCustomQFilters());
        return picker;
    }

    /** The show parameter of the last picker opened by f7, as its listeners left it. */
    public ListShowParameter getLastPicker() {
        return picker;
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        JSONObject ops = meta.getJSONObject("operations");
        String type = ops == null ? null : ops.getString(operateKey);
        FormOperate operate = new FormOperate(operateKey);
        if (type != null && type.startsWith("entryrow:") && model.getEntryCurrentRowIndex(type.substring(9)) < 0) {
            // an operation on the focused entry row does not start without one
            notifications.add("tip:" + ResManager.loadKDString("请选择要执行操作的分录行。", "FormView_0", "bos-form-core"));
            OperationResult none = new OperationResult();
            none.setSuccess(false);
            return none;
        }
        operate.setOption(option);
        BeforeDoOperationEventArgs before = newBeforeOperationArgs(operate);
        fire(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            if (before.getCancelMessage() != null) {
                result.addErrorInfo(new OperateErrorInfo(before.getCancelMessage(), null));
            }
            return result;
        }
        JSONArray services = meta.getJSONObject("opPlugins") == null ? null : meta.getJSONObject("opPlugins").getJSONArray(operateKey);
        for (Object className : services == null ? new JSONArray() : services) {
            AbstractOperationServicePlugIn service = newInstance(String.valueOf(className));
            service.initialize(operate.getOption(), result);
            // Only beforeExecuteOperationTransaction runs on operation plug-ins here, each getting
            // the page's bill. The platform's operation service also raises its other events, such
            // as onAddValidators and beginOperationTransaction, and runs validators.
            service.beforeExecuteOperationTransaction(new BeforeOperationArgs(operateKey, operationDataEntities()));
        }
        // Save, submit, audit and the like write straight to the store through runOperation,
        // without the platform's server-side operation service.
        boolean closeAfter = result.isSuccess() && runOperation(type == null ? "" : type, result);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        fire(p -> p.afterDoOperation(after));
        if (!result.isSuccess() && result.isShowMessage()) {
            showOperationResult(result);
        }
        if (closeAfter && result.isSuccess()) {
            close();
        }
        return result;
    }

    /** The entities an operation's server-side plug-ins ("opPlugins" in metadata) work on: the page's bill. */
    protected DynamicObject[] operationDataEntities() {
        return new DynamicObject[] {model.getDataEntity()};
    }

    @SuppressWarnings("unchecked")
    private static <T> T newInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Cannot create " + className, ex);
        }
    }

    protected BeforeDoOperationEventArgs newBeforeOperationArgs(FormOperate operate) {
        return new BeforeDoOperationEventArgs(operate);
    }

    /** Runs an operation by its metadata type; true when the page closes afterwards. */
    protected boolean runOperation(String type, OperationResult result) {
        String[] parts = type.split(":");
        String billStatus = billStatusOf(parts[0]);
        if (("save".equals(parts[0]) || parts[0].startsWith("submit")) && !mustInputFilled()) {
            result.setSuccess(false);
            return false;
        }
        if (billStatus != null || "save".equals(parts[0])) {
            return writeBill(billStatus, result);
        }
        switch (parts[0]) {
            case "delete":
                Store.delete(parameter.getFormId(), model.getDataEntity().getPkValue());
                result.getSuccessPkIds().add(model.getDataEntity().getPkValue());
                return false;
            case "deleteentry":
                deleteRows(parts[1]);
                return false;
            case "newentry":
                model.createNewEntryRow(parts[1]);
                return false;
            case "returndata":
                return parameter.getOpenStyle().getShowType() == ShowType.Modal;
            case "close":
                return true;
            case "refresh":
                loadData();
                return false;
            default:
                return false;
        }
    }

    /**
     * Save and submit check the fields the plug-ins marked must-input, an entry field on every row; false, with a
     * tip naming the field, when one is empty.
     */
    private boolean mustInputFilled() {
        for (Control control : controls.values()) {
            if (control instanceof FieldEdit && ((FieldEdit) control).isMustInput()) {
                DynamicCollectionProperty entry = model.entryOf(control.getKey());
                int rows = entry == null ? 1 : model.getEntryRowCount(entry.getName());
                for (int i = 0; i < rows; i++) {
                    Object value = model.getValue(control.getKey(), i);
                    if (value == null || value.toString().trim().isEmpty()) {
                        notifications.add("tip:" + ResManager.loadKDString("请填写“{0}”。", "FormView_1", "bos-form-core", control.getKey()));
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** The bill status an operation type writes (submit B, audit C, unsubmit A), or null for any other type. */
    protected static String billStatusOf(String type) {
        switch (type) {
            case "submit":
                return "B";
            case "submiteffect":
            case "audit":
                return "C";
            case "unsubmit":
            case "unaudit":
                return "A";
            default:
                return null;
        }
    }

    private boolean writeBill(String billStatus, OperationResult result) {
        DynamicObject bill = model.getDataEntity();
        if (bill.containsProperty("billstatus")) {
            if (billStatus != null) {
                bill.set("billstatus", billStatus);
            } else if (bill.getString("billstatus").isEmpty()) {
                bill.set("billstatus", "A");
            }
        }
        if (bill.containsProperty("createtime") && bill.get("createtime") == null) {
            bill.set("createtime", new java.util.Date());
        }
        Object pk = Store.save(bill);
        result.getSuccessPkIds().add(pk);
        if (parameter instanceof BillShowParameter) {
            ((BillShowParameter) parameter).setPkId(pk);
        }
        parameter.setStatus(OperationStatus.EDIT);
        model.setDataChanged(false);
        return false;
    }

    private void deleteRows(String entryKey) {
        int[] rows = ((EntryGrid) getControl(entryKey)).getSelectRows();
        if (rows.length == 0 && model.getEntryCurrentRowIndex(entryKey) >= 0) {
            rows = new int[] {model.getEntryCurrentRowIndex(entryKey)};
        }
        IDataEntityProperty entry = model.getDataEntityType().getProperty(entryKey);
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(entry, rows);
        fire(p -> p.beforeDeleteRow(before));
        if (before.isCancel()) {
            return;
        }
        model.deleteEntryRows(entryKey, rows);
        ((EntryGrid) getControl(entryKey)).selectRows();
        AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(entry);
        fire(p -> p.afterDeleteRow(after));
    }

    @Override
    public void setReturnData(Object returnData) {
        this.returnData = returnData;
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void returnDataToParent(Object returnData) {
        this.returnData = returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isOpened() {
        return opened;
    }

    /**
     * Closes the page: beforeClosed (cancellable), pageRelease, then the parent's close callback: on the plug-in
     * it names, or on every plug-in when it names the parent page itself (a bill a list opened on its own).
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            return;
        }
        EventObject e = new EventObject(this);
        fire(p -> p.pageRelease(e));
        closed = true;
        FormView parent = Host.page(parameter.getParentPageId());
        Host.remove(getPageId());
        if (parent != null && parameter.getCloseCallBack() != null) {
            String className = parameter.getCloseCallBack().getClassName();
            ClosedCallBackEvent callBack = new ClosedCallBackEvent(parent, parameter.getCloseCallBack().getActionId(), returnData);
            parent.fire(p -> {
                if (p.getClass().getName().equals(className) || parent.getClass().getName().equals(className)) {
                    p.closedCallBack(callBack);
                }
            });
        }
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void cacheFormShowParameter() {
    }

    @Override
    public String toString() {
        return "FormView[" + getFormId() + " " + getPageId() + " plugins=" + Arrays.toString(plugins.toArray()) + "]";
    }
}
