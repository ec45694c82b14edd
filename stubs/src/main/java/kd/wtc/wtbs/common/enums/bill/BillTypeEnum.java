// Stand-in for the vendor's attendance bill types, with their display names.
package kd.wtc.wtbs.common.enums.bill;

import kd.bos.dataentity.resource.ResManager;

public enum BillTypeEnum {
    EVECTIONBILL("出差", "BillTypeEnum_0", "wtam_busitripbill");

    private final String name;
    private final String resKey;
    private final String entityId;

    BillTypeEnum(String name, String resKey, String entityId) {
        this.name = name;
        this.resKey = resKey;
        this.entityId = entityId;
    }

    public String getBillName() {
        return ResManager.loadKDString(name, resKey, "wtc-wtbs-common");
    }

    /** The bill entity of this type. */
    public String getEntityId() {
        return entityId;
    }
}
