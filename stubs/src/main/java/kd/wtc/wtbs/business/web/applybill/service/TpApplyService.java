// Stand-in for the vendor's trip-apply lookups: trip types and policies of an attendance file's trip plan (wtp_tpplan).
package kd.wtc.wtbs.business.web.applybill.service;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.attfile.AttFileQueryService;
import kd.wtc.wtbs.common.enums.ApplyBillCheckEnum;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;

public final class TpApplyService {

    /** Trip plans: rows of "entryentity" pair a trip type with its policy and change rule. */
    public static final String ENTITY_TRIP_PLAN = "wtp_tpplan";

    private TpApplyService() {
    }

    /**
     * Trip type id to policy id (wtbd_attpolicy) for the plan of the attendance file, in plan
     * order; rows without a policy are left out. Empty when the file or its plan is missing.
     */
    public static Map<Long, Long> getTypeRegulation(Long attFileBoId, UnifyBillApplyAttr applyAttr) {
        Map<Long, Long> regulation = new LinkedHashMap<>();
        DynamicObject plan = loadPlan(attFileBoId == null ? 0L : attFileBoId);
        if (plan == null) {
            return regulation;
        }
        for (DynamicObject row : plan.getDynamicObjectCollection("entryentity")) {
            long typeId = row.getLong("traveltype");
            long policyId = row.getLong("attpolicy");
            if (typeId != 0L && policyId != 0L) {
                regulation.put(typeId, policyId);
            }
        }
        return regulation;
    }

    /**
     * The trip types the attendance file may apply for: the enabled types of its plan, or every
     * enabled type when the file names no plan. Empty when the file does not exist.
     */
    public static Set<Long> getEnumTypeIdSet(long attFileBoId, UnifyBillApplyAttr applyAttr) {
        DynamicObject attFile = AttFileQueryService.loadCurrent(attFileBoId);
        if (attFile == null) {
            return new HashSet<>();
        }
        Set<Long> enabled = new LinkedHashSet<>();
        DynamicObject[] types = new HRBaseServiceHelper(BustripEntityCheckService.ENTITY_TRAVEL_TYPE)
                .query("id,enable", new QFilter[0]);
        for (DynamicObject type : types) {
            if (!"0".equals(type.getString("enable"))) {
                enabled.add(type.getLong("id"));
            }
        }
        DynamicObject plan = loadPlan(attFile);
        if (plan == null) {
            return enabled;
        }
        Set<Long> allowed = new LinkedHashSet<>();
        for (DynamicObject row : plan.getDynamicObjectCollection("entryentity")) {
            long typeId = row.getLong("traveltype");
            if (enabled.contains(typeId)) {
                allowed.add(typeId);
            }
        }
        return allowed;
    }

    /**
     * The trip types a changed row may take. parentEntryId is the original row, looked up in the
     * request's bill entity. When the original type's rule allows a type change, every type the file
     * may apply for; when it allows changes but not of the type, only the original type; otherwise
     * (or when the row is not found) none.
     */
    public static Set<Long> getChangeEnumTypeIds(long attFileBoId, long parentEntryId, ApplyBillCheckEnum checkEnum,
                                                 UnifyBillApplyAttr applyAttr) {
        if (parentEntryId == 0L) {
            return new HashSet<>();
        }
        String entity = applyAttr == null || applyAttr.getEntityNumber() == null
                ? BillTypeEnum.EVECTIONBILL.getEntityId() : applyAttr.getEntityNumber();
        DynamicObject bill = new HRBaseServiceHelper(entity).loadDynamicObject(new QFilter("entryentity.id", "=", parentEntryId));
        if (bill == null) {
            return new HashSet<>();
        }
        long originalTypeId = 0L;
        for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
            if (row.getLong("id") == parentEntryId) {
                originalTypeId = row.getLong("busitriptype");
            }
        }
        DynamicObject rule = getPlanEntry(attFileBoId, originalTypeId);
        if (rule == null || !rule.getBoolean("allowchange")) {
            return new HashSet<>();
        }
        if (rule.getBoolean("istypechange")) {
            return getEnumTypeIdSet(attFileBoId, applyAttr);
        }
        return new HashSet<>(Collections.singleton(originalTypeId));
    }

    /**
     * The row of the attendance file's plan for the trip type, or null.
     */
    public static DynamicObject getPlanEntry(long attFileBoId, long typeId) {
        if (typeId == 0L) {
            return null;
        }
        DynamicObject plan = loadPlan(attFileBoId);
        if (plan == null) {
            return null;
        }
        for (DynamicObject row : plan.getDynamicObjectCollection("entryentity")) {
            if (row.getLong("traveltype") == typeId) {
                return row;
            }
        }
        return null;
    }

    private static DynamicObject loadPlan(long attFileBoId) {
        DynamicObject attFile = AttFileQueryService.loadCurrent(attFileBoId);
        return attFile == null ? null : loadPlan(attFile);
    }

    private static DynamicObject loadPlan(DynamicObject attFile) {
        long planId = attFile.getLong("tpplan");
        return planId == 0L ? null : new HRBaseServiceHelper(ENTITY_TRIP_PLAN).loadSingle(planId);
    }
}
