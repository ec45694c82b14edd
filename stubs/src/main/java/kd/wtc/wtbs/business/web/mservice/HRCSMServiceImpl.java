// Stand-in for the vendor's data-rule service: a user's rule on a base-data property is a perm_datarule row
// (user, entitynum, prop, field, value) and means "field = value" on the referenced rows; no row, no rule.
package kd.wtc.wtbs.business.web.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class HRCSMServiceImpl {
    private static final HRCSMServiceImpl INSTANCE = new HRCSMServiceImpl();

    public static HRCSMServiceImpl getInstance() {
        return INSTANCE;
    }

    /** The user's data rule on the entity's base-data property, or null when there is none. */
    public QFilter getDataRuleForBdProp(long userId, String appId, String entityNum, String prop, String permItemId,
            Map<String, Object> params) {
        List<DynamicObject> rules = Store.query("perm_datarule", new QFilter("user", "=", userId),
                new QFilter("entitynum", "=", entityNum), new QFilter("prop", "=", prop));
        QFilter rule = null;
        for (DynamicObject r : rules) {
            QFilter f = new QFilter(r.getString("field"), "=", r.getString("value"));
            rule = rule == null ? f : rule.and(f);
        }
        return rule;
    }
}
