// Stand-in for the platform's base-data service: which rows of a base-data entity an org may use.
package kd.bos.servicehelper.basedata;

import java.util.Arrays;

import kd.bos.host.Metadata;
import kd.bos.orm.query.QFilter;

public final class BaseDataServiceHelper {
    private BaseDataServiceHelper() {
    }

    /**
     * Rows created by the org or shared (no creating org); null when the entity is not controlled by org
     * (it has no "createorg").
     */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        if (Metadata.type(entity).getProperty("createorg") == null) {
            return null;
        }
        return new QFilter("createorg.id", "in", Arrays.asList(0L, orgId == null ? 0L : orgId));
    }
}
