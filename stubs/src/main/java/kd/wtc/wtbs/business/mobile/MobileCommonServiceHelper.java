// Stand-in for the vendor's mobile bill helpers: the signed-in user's employee and files, editability, checks.
package kd.wtc.wtbs.business.mobile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.attfile.AttFileQueryService;
import kd.wtc.wtbs.business.bill.BillUnifyService;
import kd.wtc.wtbs.business.web.applybill.service.BustripEntityCheckService;
import kd.wtc.wtbs.common.enums.ApplyBillCheckEnum;
import kd.wtc.wtbs.common.model.BillResponse;

public class MobileCommonServiceHelper {
    private static final MobileCommonServiceHelper INSTANCE = new MobileCommonServiceHelper();
    private static final String PROJECT = "wtc-wtbs-business";

    public static MobileCommonServiceHelper getInstance() {
        return INSTANCE;
    }

    /** A mobile page opens under the app of its entity when the opener named none. */
    public void preOpenForm(PreOpenFormEventArgs args) {
        FormShowParameter parameter = args.getFormShowParameter();
        if (parameter.getAppId() == null || parameter.getAppId().isEmpty()) {
            String formId = parameter.getFormId();
            parameter.setAppId(formId.contains("_") ? formId.substring(0, formId.indexOf('_')) : formId);
        }
    }

    /** A bill can be edited while saved or rejected (A, G), unless the user is denied "<entity>:modify". */
    public boolean isEditable(IDataModel model) {
        DynamicObject bill = model.getDataEntity();
        String status = bill.getString("billstatus");
        return ("A".equals(status) || "G".equals(status))
                && RequestContext.get().isPermitted(bill.getDynamicObjectType().getName() + ":modify");
    }

    /** False, after a tip, when the bill's attendance file is missing or no longer usable. */
    public boolean judgeAttFile(IFormView view, String billName) {
        long boid = view.getModel().getDataEntity().getLong("attfile.id");
        BillResponse response = BustripEntityCheckService.createService(boid, ApplyBillCheckEnum.BUSTRIP, null, false, null).checkAttfile();
        if (!response.isSuccess()) {
            view.showTipNotification(ResManager.loadKDString("{0}不能修改：{1}", "MobileCommonServiceHelper_0", PROJECT,
                    billName, response.getMessage().get(0)));
        }
        return response.isSuccess();
    }

    /** The employee of the signed-in user. */
    public Optional<Long> getEmployeeId() {
        return Optional.ofNullable(BillUnifyService.getEmployeeBoId());
    }

    /** The employee's attendance file versions, each as id, boid, number and name. */
    public List<Map<String, String>> getAttFile(long employeeId) {
        List<Map<String, String>> files = new ArrayList<>();
        for (DynamicObject file : new HRBaseServiceHelper(AttFileQueryService.ENTITY_ATT_FILE)
                .loadDynamicObjectArray(new QFilter[]{new QFilter("employee", "=", employeeId)})) {
            Map<String, String> row = new HashMap<>(8);
            row.put("id", file.getString("id"));
            row.put("boid", String.valueOf(AttFileQueryService.boidOf(file)));
            row.put("number", file.getString("number"));
            row.put("name", file.getString("name"));
            files.add(row);
        }
        return files;
    }

    /** The custom params of the mobile org list: the filters of the org field's own picker. */
    public Map<String, Object> generateMobOrgSelectParam(String otherFilters) {
        Map<String, Object> params = new HashMap<>(4);
        params.put("entity", "bos_org");
        params.put("otherFilters", otherFilters);
        return params;
    }

    /** True, after a tip and cancelling the operation, when the entry would be left without rows. */
    public boolean checkMinEntryCount(IFormView view, BeforeDoOperationEventArgs args, String entryKey) {
        if (view.getModel().getEntryRowCount(entryKey) > 1) {
            return false;
        }
        view.showTipNotification(ResManager.loadKDString("请至少保留一条分录。", "MobileCommonServiceHelper_1", PROJECT));
        args.setCancel(true);
        return true;
    }
}
