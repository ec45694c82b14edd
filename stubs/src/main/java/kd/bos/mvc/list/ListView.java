// Part of the host stand-in: an opened list page of a bill form. Its plug-ins are the bill form's
// "listPlugins"; it loads rows through setFilter, the data provider and packageData, keeps the selection,
// runs hyperlink clicks and list operations on the selected bills.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.BaseDataColumnDesc;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.list.column.ComboColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.EnableCustomSumEvent;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {
    private final ListShowParameter listParameter;
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final List<Map<String, Object>> cells = new ArrayList<>();
    private final ListSelectedRowCollection selection = new ListSelectedRowCollection();
    private final List<QFilter> searchFilters = new ArrayList<>();
    private FilterContainerInitArgs filterInit;
    private boolean customSum;

    public ListView(ListShowParameter parameter) {
        super(parameter, parameter.getBillFormId());
        this.listParameter = parameter;
    }

    @Override
    protected List<Object> pluginClassNames() {
        JSONArray names = meta.getJSONArray("listPlugins");
        return names == null ? new ArrayList<>() : names;
    }

    private void fireList(java.util.function.Consumer<IListPlugin> event) {
        fire(p -> {
            if (p instanceof IListPlugin) {
                event.accept((IListPlugin) p);
            }
        });
    }

    @Override
    public boolean open() {
        if (!super.open()) {
            return false;
        }
        filterInit = new FilterContainerInitArgs(this);
        addFilterColumns();
        fireList(p -> p.filterContainerInit(filterInit));
        EnableCustomSumEvent sum = new EnableCustomSumEvent(this);
        fireList(p -> p.setEnableCustomSum(sum));
        customSum = sum.isEnableCustomSum();
        refresh();
        return true;
    }

    @Override
    protected void loadData() {
        model.createNewData();
        EventObject e = new EventObject(this);
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
    }

    @Override
    public String getEntityId() {
        return Metadata.entityOf(listParameter.getBillFormId());
    }

    @Override
    public String getBillFormId() {
        return listParameter.getBillFormId();
    }

    @Override
    public String getEntityTypeId() {
        return getEntityId();
    }

    /** Reloads the rows: setFilter, the data provider, then packageData for every cell of the list columns. */
    @Override
    public void refresh() {
        List<QFilter> filters = new ArrayList<>(listParameter.getListFilterParameter().getQFilters());
        filters.addAll(searchFilters);
        SetFilterEvent setFilter = new SetFilterEvent(this, filters);
        setFilter.setMainOrgQFilter(mainOrgFilter());
        fireList(p -> p.setFilter(setFilter));
        List<QFilter> query = new ArrayList<>(setFilter.getQFilters());
        query.addAll(setFilter.getCustomQFilters());
        if (setFilter.getMainOrgQFilter() != null) {
            query.add(setFilter.getMainOrgQFilter());
        }
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        fireList(p -> p.beforeCreateListDataProvider(providerArgs));
        ListDataProvider provider = providerArgs.getListDataProvider() == null ? new ListDataProvider() : providerArgs.getListDataProvider();
        provider.setEntityId(getEntityId());
        provider.setQFilters(query);
        // In this stub, up to 10000 matching rows are read in one call and all are kept, whereas
        // the platform's list fetches its rows a page at a time.
        rows = provider.getData(0, 10000);
        cells.clear();
        JSONObject columns = meta.getJSONObject("listColumns");
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> rowCells = new HashMap<>();
            cells.add(rowCells);
            if (columns == null) {
                continue;
            }
            for (Map.Entry<String, Object> column : columns.entrySet()) {
                AbstractColumnDesc desc;
                Object value;
                if (column.getValue() instanceof JSONArray) {
                    desc = new ColumnDesc(column.getKey());
                    ArrayList<OperationColItem> items = new ArrayList<>();
                    for (Object op : (JSONArray) column.getValue()) {
                        items.add(new OperationColItem(String.valueOf(op)));
                    }
                    value = items;
                } else if (column.getValue() instanceof JSONObject) {
                    desc = comboColumn(column.getKey(), (JSONObject) column.getValue());
                    value = rows.get(i).get(column.getKey());
                } else {
                    String kind = String.valueOf(column.getValue());
                    desc = "basedata".equals(kind) ? new BaseDataColumnDesc(column.getKey())
                            : "combo".equals(kind) ? new ComboColumnDesc(column.getKey()) : new ColumnDesc(column.getKey());
                    value = rows.get(i).get(column.getKey());
                }
                PackageDataEvent e = new PackageDataEvent(desc, rows.get(i), i, value);
                fireList(p -> p.packageData(e));
                rowCells.put(column.getKey(), e.getFormatValue() == value ? comboText(desc, value) : e.getFormatValue());
            }
        }
    }

    /**
     * A drop-down column ({"type": "combo" or "basedata", "items": {value: name}}): a base-data one shows
     * a field of the referenced row through its own drop-down column.
     */
    private static AbstractColumnDesc comboColumn(String key, JSONObject def) {
        ComboColumnDesc combo = new ComboColumnDesc(key);
        JSONObject items = def.getJSONObject("items");
        for (String v : items == null ? new java.util.HashSet<String>() : items.keySet()) {
            combo.getComboProp().getComboItems().add(new ValueMapItem(v, new LocaleString(items.getString(v))));
        }
        return "basedata".equals(def.getString("type")) ? new BaseDataColumnDesc(key, combo) : combo;
    }

    /** A drop-down cell shows the name of its value's choice, or nothing when the choice is gone. */
    private static Object comboText(AbstractColumnDesc desc, Object value) {
        AbstractColumnDesc column = desc instanceof BaseDataColumnDesc ? ((BaseDataColumnDesc) desc).getColumnDesc() : desc;
        if (!(column instanceof ComboColumnDesc) || ((ComboColumnDesc) column).getComboProp().getComboItems().isEmpty()) {
            return value;
        }
        for (ValueMapItem item : ((ComboColumnDesc) column).getComboProp().getComboItems()) {
            if (item != null && item.getValue().equals(String.valueOf(value))) {
                return item.getName().toString();
            }
        }
        return "";
    }

    /** The filter panel's columns from metadata: "filterColumns": {"common": {field: default}, "scheme": {field: {value: name}}}. */
    private void addFilterColumns() {
        JSONObject columns = meta.getJSONObject("filterColumns");
        JSONObject common = columns == null ? null : columns.getJSONObject("common");
        JSONObject scheme = columns == null ? null : columns.getJSONObject("scheme");
        for (String field : common == null ? new java.util.HashSet<String>() : common.keySet()) {
            FilterColumn column = new FilterColumn(field);
            column.setDefaultValue(common.getString(field));
            filterInit.getCommonFilterColumns().add(column);
        }
        for (String field : scheme == null ? new java.util.HashSet<String>() : scheme.keySet()) {
            SchemeFilterColumn column = new SchemeFilterColumn(field);
            JSONObject items = scheme.getJSONObject(field);
            for (String v : items.keySet()) {
                column.getComboItems().add(new ComboItem(new LocaleString(items.getString(v)), v));
            }
            filterInit.getSchemeFilterColumns().add(column);
        }
    }

    /** The list's org filter: bills of orgs the user is denied ("org:<id>") are left out. */
    private QFilter mainOrgFilter() {
        List<Long> denied = new ArrayList<>();
        for (String item : kd.bos.context.RequestContext.get().getDenied()) {
            if (item.startsWith("org:")) {
                denied.add(Long.valueOf(item.substring(4)));
            }
        }
        return denied.isEmpty() || Metadata.type(getEntityId()).getProperty("org") == null ? null
                : new QFilter("org.id", "not in", denied);
    }

    /** The rows the list shows now. */
    public DynamicObjectCollection getRows() {
        return rows;
    }

    /** The formatted value of a list column in a row, after packageData. */
    public Object getCell(int rowIndex, String columnKey) {
        return cells.get(rowIndex).get(columnKey);
    }

    public FilterContainerInitArgs getFilterInit() {
        return filterInit;
    }

    public boolean isCustomSum() {
        return customSum;
    }

    /** The user selects list rows by their bill ids. */
    public void selectRows(Object... pks) {
        selection.clear();
        for (Object pk : pks) {
            DynamicObject shown = null;
            for (DynamicObject r : rows) {
                if (DynamicObject.toLong(r.getPkValue()) == DynamicObject.toLong(pk)) {
                    shown = r;
                }
            }
            selection.add(selectedRow(pk, shown));
        }
    }

    /** A list row as a selection names it: the bill's id, and its number when the list shows the row with one. */
    private static ListSelectedRow selectedRow(Object pk, DynamicObject shown) {
        ListSelectedRow row = new ListSelectedRow(pk);
        if (shown != null && shown.containsProperty("billno")) {
            row.setBillNo(shown.getString("billno"));
        }
        return row;
    }

    /** The user picks rows of a picker list and confirms: they go back to the page that opened it. */
    public void pick(Object... pks) {
        selectRows(pks);
        returnDataToParent(getSelectedRows());
        close();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selection);
        return copy;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selection.isEmpty() ? null : selection.get(0);
    }

    @Override
    public Object getFocusRowPkId() {
        return selection.isEmpty() ? null : selection.get(0).getPrimaryKeyValue();
    }

    @Override
    public void clearSelection() {
        selection.clear();
    }

    /** The user clicks a link cell: its row takes the focus; unless a plug-in cancels, the bill opens for viewing. */
    public void hyperLinkClick(String fieldName, int rowIndex) {
        DynamicObject row = rows.get(rowIndex);
        selectRows(row.getPkValue());
        HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(this, fieldName, rowIndex, getCurrentSelectedRowInfo()));
        fireList(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(getBillFormId());
            bill.setPkId(row.getPkValue());
            bill.setStatus(OperationStatus.VIEW);
            bill.setCloseCallBack(new kd.bos.form.CloseCallBack(getClass().getName(), fieldName));
            showForm(bill);
        }
    }

    /** The user searches with the filter panel: its values and the filters they became. */
    public void search(Map<String, List<Map<String, List<Object>>>> filterValues, List<QFilter> filters) {
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(this, filterValues, filters);
        fireList(p -> p.filterContainerSearchClick(args));
        searchFilters.clear();
        searchFilters.addAll(args.getFilterModel().getFilterObject().getFilterResult().getQFilters());
        refresh();
    }

    /** A list operation's server-side plug-ins work on the selected bills. */
    @Override
    protected DynamicObject[] operationDataEntities() {
        List<DynamicObject> bills = new ArrayList<>();
        for (ListSelectedRow row : selection) {
            DynamicObject bill = Store.load(getEntityId(), row.getPrimaryKeyValue());
            if (bill != null) {
                bills.add(bill);
            }
        }
        return bills.toArray(new DynamicObject[0]);
    }

    @Override
    protected BeforeDoOperationEventArgs newBeforeOperationArgs(FormOperate operate) {
        operate.setListFocusRow(getCurrentSelectedRowInfo());
        return super.newBeforeOperationArgs(operate);
    }

    /** A list operation acts on each selected bill in the store. */
    @Override
    protected boolean runOperation(String type, OperationResult result) {
        // In this stub, a status operation sets billstatus and saves each selected bill directly,
        // whereas the platform runs list operations through its operation services with their
        // validations.
        String status = billStatusOf(type);
        if (status != null) {
            for (ListSelectedRow row : selection) {
                DynamicObject bill = Store.load(getEntityId(), row.getPrimaryKeyValue());
                if (bill != null) {
                    bill.set("billstatus", status);
                    Store.save(bill);
                    result.getSuccessPkIds().add(bill.getPkValue());
                }
            }
            return false;
        }
        switch (type) {
            case "delete":
                for (ListSelectedRow row : selection) {
                    Store.delete(getEntityId(), row.getPrimaryKeyValue());
                    result.getSuccessPkIds().add(row.getPrimaryKeyValue());
                }
                return false;
            case "refresh":
                refresh();
                return false;
            default:
                return super.runOperation(type.startsWith("close") ? type : "", result);
        }
    }
}
