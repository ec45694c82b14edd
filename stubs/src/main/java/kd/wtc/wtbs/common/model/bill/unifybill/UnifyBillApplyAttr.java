// Stand-in for the vendor's bill-check request: app, entity, operation, the bills and the row being checked.
package kd.wtc.wtbs.common.model.bill.unifybill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class UnifyBillApplyAttr {

    private final String appId;
    private final String entityId;
    private final String attFileField;
    private String entityNumber;
    private String opKey;
    private List<DynamicObject> billDys = new ArrayList<>();
    private UnifyBillEntityCheckContext billEntityCheckContext;

    public UnifyBillApplyAttr(String appId, String entityId) {
        this(appId, entityId, "attfile");
    }

    /**
     * @param attFileField the bill header field holding the attendance file
     */
    public UnifyBillApplyAttr(String appId, String entityId, String attFileField) {
        this.appId = appId;
        this.entityId = entityId;
        this.attFileField = attFileField;
        this.entityNumber = entityId;
    }

    public String getAppId() {
        return appId;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getAttFileField() {
        return attFileField;
    }

    /** The bill entity whose stored rows checks look up. */
    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public List<DynamicObject> getBillDys() {
        return billDys;
    }

    public void setBillDys(List<DynamicObject> billDys) {
        this.billDys = billDys;
    }

    public UnifyBillEntityCheckContext getBillEntityCheckContext() {
        return billEntityCheckContext;
    }

    public void setBillEntityCheckContext(UnifyBillEntityCheckContext billEntityCheckContext) {
        this.billEntityCheckContext = billEntityCheckContext;
    }
}
