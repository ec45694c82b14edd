// Stand-in for the HR module's bill plug-in that validates HR base-data fields: on save and submit, each field the
// subclass names must still hold a stored, enabled row of its base data.
package kd.hr.hbp.formplugin.web;

import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public abstract class AbstractHRFieldValidateBillPlugin extends AbstractBillPlugIn {

    /** The keys of the bill's base-data fields to validate. */
    public abstract Set<String> getHRFields();

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        String opKey = ((FormOperate) args.getSource()).getOperateKey();
        if (!"save".equals(opKey) && !"submit".equals(opKey)) {
            return;
        }
        DynamicObject bill = getModel().getDataEntity();
        for (String field : getHRFields()) {
            DynamicObject value = bill.getDynamicObject(field);
            if (value == null) {
                continue;
            }
            String entity = bill.getDynamicObjectType().getProperty(field).getRefEntity();
            DynamicObject stored = new HRBaseServiceHelper(entity).loadSingle(value.getPkValue());
            if (stored == null || "0".equals(stored.getString("enable"))) {
                String message = ResManager.loadKDString("“{0}”已被禁用或删除，请重新选择。",
                        "AbstractHRFieldValidateBillPlugin_0", "hrmp-hbp-formplugin", value.getString("name"));
                getView().showErrorNotification(message);
                args.setCancelMessage(message);
                args.setCancel(true);
                return;
            }
        }
    }
}
