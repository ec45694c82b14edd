// Stand-in for the vendor's status of a versioned (history) row.
package kd.wtc.wtbs.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum HisDataStatus {
    DELETE("已删除");

    private final String name;

    HisDataStatus(String name) {
        this.name = name;
    }

    public String getName() {
        return ResManager.loadKDString(name, "HisDataStatus_" + name(), "wtc-wtbs-common");
    }
}
