// Stand-in for the vendor's batch-bill service: check results per row, the row operations of a change
// bill, the history of a bill, and the rows picked in the attendance-file picker.
package kd.wtc.wtbs.business.bill.batchbill;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class BatchBillUnifyService {

    /** Page-cache key of the check result that the result dialog reads from the page that opened it. */
    public static final String CHECK_RESULT_KEY = "batchbillcheckresult";
    private static final String HIS_LIST_KEY = "batchbillhislist";
    private static final BatchBillUnifyService INSTANCE = new BatchBillUnifyService();

    public static BatchBillUnifyService getInstance() {
        return INSTANCE;
    }

    /** When the errors name every one of the rows, shows them on the view and returns true. */
    public boolean showCheckResultIfAllFail(OperationResult result, IFormView view, int entryRowCount) {
        if (failedRows(result).size() < entryRowCount) {
            return false;
        }
        view.showOperationResult(result);
        return true;
    }

    /**
     * Puts the result ({"total", "failed", "errors": [{"pk", "message"}]}) into the page cache and returns
     * the modal result dialog that reads it; null when the result has no error.
     */
    public FormShowParameter getBatchBillCheckResultForm(Object opSource, OperationResult result, IPageCache pageCache, int entryRowCount) {
        if (result == null || result.getAllErrorOrValidateInfo().isEmpty()) {
            return null;
        }
        JSONArray errors = new JSONArray();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            JSONObject error = new JSONObject();
            error.put("pk", info.getPkValue());
            error.put("message", info.getMessage());
            errors.add(error);
        }
        JSONObject data = new JSONObject();
        data.put("total", entryRowCount);
        data.put("failed", failedRows(result).size());
        data.put("errors", errors);
        pageCache.put(CHECK_RESULT_KEY, data.toJSONString());
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wtbs_batchbillcheckresult");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("opkey", opSource instanceof AbstractOperate ? ((AbstractOperate) opSource).getOperateKey() : null);
        return parameter;
    }

    private static Set<Object> failedRows(OperationResult result) {
        Set<Object> rows = new LinkedHashSet<>();
        result.getAllErrorOrValidateInfo().forEach(i -> rows.add(i.getPkValue()));
        return rows;
    }

    /**
     * Row operations of a change bill, per row: "cancelentry" on a trip row, "uncancelentry" on a cancelled
     * one ("isnottrip"), neither when the whole bill is cancelled (change type "2").
     */
    public void setOpLineVisible(IFormView view, IDataModel model) {
        boolean allCancelled = "2".equals(model.getValue("changetype"));
        DynamicObjectCollection rows = model.getEntryEntity("entryentity");
        for (int i = 0; i < rows.size(); i++) {
            boolean cancelled = rows.get(i).getBoolean("isnottrip");
            view.setEnable(!cancelled && !allCancelled, i, "cancelentry");
            view.setEnable(cancelled && !allCancelled, i, "uncancelentry");
        }
    }

    /**
     * Shows the chain of the bill (itself when saved, then the bills it changes, up to the original) as a
     * list of entityId on the page, in place of the list shown before. The list gets the bill's number and
     * the page's "wtcbill_hasright"; on the mobile client it floats.
     */
    public void loadHisBill(IFormView view, DynamicObject bill, String entityId, boolean isMob) {
        List<Long> ids = new ArrayList<>();
        if (bill.getLong("id") != 0L) {
            ids.add(bill.getLong("id"));
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityId);
        for (DynamicObject link = bill; link != null && link.getBoolean("ischangebill") && link.getLong("parent") != 0L; ) {
            ids.add(link.getLong("parent"));
            link = helper.loadSingle(link.getLong("parent"));
        }
        IFormView shown = view.getView(view.getPageCache().get(HIS_LIST_KEY));
        if (shown != null) {
            shown.close();
        }
        ListShowParameter list = new ListShowParameter();
        list.setFormId("wtbs_rimlesslist");
        list.setBillFormId(entityId);
        list.getListFilterParameter().setFilter(new QFilter("id", "in", ids));
        list.getOpenStyle().setShowType(isMob ? ShowType.Floating : ShowType.InContainer);
        list.setCustomParam("billno", bill.getString("billno"));
        list.setCustomParam("wtcbill_hasright", view.getFormShowParameter().getCustomParam("wtcbill_hasright"));
        list.setHasRight(true);
        view.showForm(list);
        view.getPageCache().put(HIS_LIST_KEY, list.getPageId());
    }

    /** Adds a row ("attfilebasef7") for each picked attendance file that the page does not hold yet. */
    public static void batchBillAttFileF7CloseCallback(ClosedCallBackEvent evt, IFormView view) {
        if (!(evt.getReturnData() instanceof List)) {
            return;
        }
        IDataModel model = view.getModel();
        Set<Long> held = new LinkedHashSet<>();
        model.getEntryEntity("entryentity").forEach(r -> held.add(r.getLong("attfilebasef7")));
        for (Object picked : (List<?>) evt.getReturnData()) {
            Object pk = ((ListSelectedRow) picked).getPrimaryKeyValue();
            if (held.add(DynamicObject.toLong(pk))) {
                model.setValue("attfilebasef7", pk, model.createNewEntryRow("entryentity"));
            }
        }
        view.updateView("entryentity");
    }
}
