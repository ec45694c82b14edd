// Stand-in for the vendor's operations on attendance-confirmation records (wtam_attconrecord rows): ADD generates
// records from attendance files by day or by per-person period, PUSH sends them to their receivers (a message row
// and a push record), ROLLBACK revokes them, PROXY and COMFIRM confirm them and keep the confirmed bill.
package kd.wtc.wtp.business.attconfirm.impl;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.model.period.PerAttPeriod;
import kd.wtc.wtbs.business.attfile.AttFileQueryService;
import kd.wtc.wtp.business.attconfirm.AttConfirmHelper;
import kd.wtc.wtp.business.attconfirm.IAttConfirmOpService;
import kd.wtc.wtp.common.enums.attconfirm.AttConRecordOverHandleTypeEnum;
import kd.wtc.wtp.common.enums.attconfirm.AttConRecordStatusEnum;
import kd.wtc.wtp.common.enums.attconfirm.AttConRecordTypeEnum;
import kd.wtc.wtp.common.enums.attconfirm.AttConfirmDataStatusEnum;
import kd.wtc.wtp.common.enums.attconfirm.AttConfirmRecordOpEnum;
import kd.wtc.wtp.common.model.attconfirm.AttConfirmRecordGenModel;
import kd.wtc.wtp.common.model.attconfirm.AttConfirmRecordModel;
import kd.wtc.wtp.common.model.attconfirm.AttConfirmRecordOpParam;
import kd.wtc.wtp.common.model.attconfirm.AttConfirmRecordOpResult;
import kd.wtc.wtp.common.model.attconfirm.AttConfirmRecordQueryParam;
import kd.wtc.wtp.common.model.attconfirm.AttConfirmRecordTipsModel;
import kd.wtc.wtp.common.model.attconfirm.MsgPushModel;

public final class AttConfirmOpServiceImpl implements IAttConfirmOpService {
    private static final String PROJECT = "wtc-wtp-business";
    private static final String RECORD = "wtam_attconrecord";
    private final AttConfirmRecordOpEnum op;

    public AttConfirmOpServiceImpl(AttConfirmRecordOpEnum op) {
        this.op = op;
    }

    /**
     * Runs this service's operation. Record operations take the parameter's models, or load them by its ids and
     * hand them back on the parameter, each with its outcome.
     */
    @Override
    public AttConfirmRecordOpResult opAttConfirmRecord(AttConfirmRecordOpParam param) {
        AttConfirmRecordOpResult result = new AttConfirmRecordOpResult();
        result.setOp(op);
        result.setAttConfirmRecordTipsModels(new ArrayList<>());
        if (op == AttConfirmRecordOpEnum.ADD) {
            result.setSourceType("1");
            add(param.getAttConfirmRecordGenModel(), result);
            return result;
        }
        result.setSourceType("2");
        if (param.getAttConfirmRecordModelList() == null) {
            AttConfirmRecordQueryParam query = new AttConfirmRecordQueryParam();
            query.setIds(param.getAttConfirmRecordIds());
            query.setQueryNotEffect(true);
            param.setAttConfirmRecordModelList(AttConfirmQueryServiceImpl.getInstance().queryAttConfirmRecordModelList(query));
        }
        List<AttConfirmRecordModel> models = param.getAttConfirmRecordModelList();
        Set<AttConRecordStatusEnum> allowed = allowed(op);
        for (AttConfirmRecordModel model : models) {
            boolean ok = model.getDataStatus() == AttConfirmDataStatusEnum.EFFECT && allowed.contains(model.getStatus());
            model.setOpStatus(ok);
            model.setMsg(ok ? null : ResManager.loadKDString("考勤确认单当前状态不允许该操作。", "AttConfirmOpServiceImpl_0", PROJECT));
        }
        if (op == AttConfirmRecordOpEnum.COMFIRM) {
            AttConfirmCheckServiceImpl.getInstance().checkReceiverIsEqualToCurrentUser(models);
        }
        List<AttConfirmRecordModel> passed = models.stream().filter(m -> Boolean.TRUE.equals(m.getOpStatus())).collect(Collectors.toList());
        if (op == AttConfirmRecordOpEnum.PUSH) {
            setStatus(passed, AttConRecordStatusEnum.SEND);
            AttConfirmHelper.getInstance().genAttConfirmBillHisData(passed, true);
            savePushRecord(param.getMsgPushModel(), models.size(), passed.size());
        } else if (op == AttConfirmRecordOpEnum.ROLLBACK) {
            setStatus(passed, AttConRecordStatusEnum.REVOKE);
        } else {
            setStatus(passed, AttConRecordStatusEnum.CONFIRM);
            AttConfirmHelper.getInstance().genAttConfirmBillHisData(passed, true);
        }
        result.setTotalCount(models.size());
        result.setSuccessCount(passed.size());
        result.setFailCount(models.size() - passed.size());
        for (AttConfirmRecordModel model : models) {
            if (!Boolean.TRUE.equals(model.getOpStatus())) {
                result.getAttConfirmRecordTipsModels().add(tips(load("wtp_attfilebase", model.getAttFileVersion()),
                        model.getStartDate(), model.getEndDate(), model.getMsg()));
            }
        }
        return result;
    }

    private static Set<AttConRecordStatusEnum> allowed(AttConfirmRecordOpEnum op) {
        switch (op) {
            case PUSH:
                return EnumSet.of(AttConRecordStatusEnum.GEN, AttConRecordStatusEnum.SEND);
            case ROLLBACK:
                return EnumSet.of(AttConRecordStatusEnum.GEN, AttConRecordStatusEnum.SEND, AttConRecordStatusEnum.CONFIRM,
                        AttConRecordStatusEnum.NOT_CONFIRM);
            case PROXY:
                return EnumSet.of(AttConRecordStatusEnum.GEN, AttConRecordStatusEnum.SEND, AttConRecordStatusEnum.NOT_CONFIRM);
            default:
                return EnumSet.of(AttConRecordStatusEnum.SEND);
        }
    }

    private static void setStatus(List<AttConfirmRecordModel> models, AttConRecordStatusEnum status) {
        for (AttConfirmRecordModel model : models) {
            DynamicObject record = load(RECORD, model.getId());
            record.set("status", status.getCode());
            if (status == AttConRecordStatusEnum.CONFIRM) {
                record.set("confirmtime", new Date());
            }
            new HRBaseServiceHelper(RECORD).saveOne(record);
            model.setStatus(status);
        }
    }

    /** One message with the push's figures, and the sender's push record pointing at it. */
    private static void savePushRecord(MsgPushModel push, int total, int sent) {
        HRBaseServiceHelper msgHelper = new HRBaseServiceHelper("wf_msg_message");
        DynamicObject msg = msgHelper.generateEmptyDynamicObject();
        msg.set("content", push == null || push.getMsgContent() == null ? "" : push.getMsgContent().toString());
        msg.set("content_summary", ResManager.loadKDString("共推送{0}条考勤确认单，成功{1}条，失败{2}条。",
                "AttConfirmOpServiceImpl_1", PROJECT, total, sent, total - sent));
        msgHelper.saveOne(msg);
        HRBaseServiceHelper recordHelper = new HRBaseServiceHelper("wtam_attconpushrecord");
        DynamicObject record = recordHelper.generateEmptyDynamicObject();
        Date now = new Date();
        record.set("number", "ACP" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(now));
        record.set("sender", RequestContext.get().getCurrUserId());
        record.set("createtime", now);
        record.set("msgtemplate", push == null ? null : push.getMsgTemplate());
        record.set("msgid", msg.getPkValue());
        recordHelper.saveOne(record);
    }

    /** Per person: success when every day or period got a record, part success when some did, else failure. */
    private static void add(AttConfirmRecordGenModel gen, AttConfirmRecordOpResult result) {
        result.setTotalCount(gen.getPersonIdSet().size());
        for (Long personId : gen.getPersonIdSet()) {
            DynamicObject file = new HRBaseServiceHelper("wtp_attfilebase").queryOne("",
                    new QFilter[] {new QFilter("employee", "=", personId), new QFilter("iscurrentversion", "=", true)});
            if (file == null) {
                result.setNoRunCount(result.getNoRunCount() + 1);
                continue;
            }
            List<PerAttPeriod> scopes = new ArrayList<>();
            if (gen.getType() == AttConRecordTypeEnum.BY_DATE) {
                for (Date day : gen.getDataScope()) {
                    PerAttPeriod scope = new PerAttPeriod();
                    scope.setFileId(file.getLong("id"));
                    scope.setFileBoId(AttFileQueryService.boidOf(file));
                    scope.setPerAttBeginDate(day);
                    scope.setPerAttEndDate(day);
                    scopes.add(scope);
                }
            } else if (gen.getPerAttPeriodSet() != null) {
                gen.getPerAttPeriodSet().stream().filter(p -> p.getEmployeeId() == personId)
                        .sorted((a, b) -> a.getPerAttBeginDate().compareTo(b.getPerAttBeginDate())).forEach(scopes::add);
            }
            int done = 0;
            for (PerAttPeriod scope : scopes) {
                String reason = generate(gen, file, scope);
                if (reason == null) {
                    done++;
                } else {
                    result.getAttConfirmRecordTipsModels().add(tips(file, scope.getPerAttBeginDate(), scope.getPerAttEndDate(), reason));
                }
            }
            if (scopes.isEmpty()) {
                result.getAttConfirmRecordTipsModels().add(tips(file, null, null,
                        ResManager.loadKDString("所选范围内没有考勤期间。", "AttConfirmOpServiceImpl_2", PROJECT)));
            }
            if (done > 0 && done == scopes.size()) {
                result.setSuccessCount(result.getSuccessCount() + 1);
            } else if (done > 0) {
                result.setPartSuccessCount(result.getPartSuccessCount() + 1);
            } else {
                result.setFailCount(result.getFailCount() + 1);
            }
        }
    }

    /** Generates the record of one day or period, or says why not. */
    private static String generate(AttConfirmRecordGenModel gen, DynamicObject file, PerAttPeriod scope) {
        boolean byDate = gen.getType() == AttConRecordTypeEnum.BY_DATE;
        AttConfirmRecordQueryParam query = new AttConfirmRecordQueryParam();
        query.setAttFileBoIdSet(Collections.singleton(scope.getFileBoId()));
        if (byDate) {
            query.setStartDate(scope.getPerAttBeginDate());
            query.setEndDate(scope.getPerAttEndDate());
        } else {
            query.setPerAttPeriodIdSet(Collections.singleton(scope.getPrimaryId()));
        }
        query.setCustomQFilter(new QFilter("status", "!=", AttConRecordStatusEnum.REVOKE.getCode()));
        DynamicObject[] existing = AttConfirmQueryServiceImpl.getInstance().queryAttConfirmRecordDyList(query);
        if (existing.length > 0 && gen.getOverHandleType() != AttConRecordOverHandleTypeEnum.COVER) {
            return ResManager.loadKDString("已存在考勤确认单。", "AttConfirmOpServiceImpl_3", PROJECT);
        }
        AttConfirmRecordModel model = new AttConfirmRecordModel();
        model.setType(gen.getType());
        model.setAttFile(scope.getFileBoId());
        model.setStartDate(scope.getPerAttBeginDate());
        model.setEndDate(scope.getPerAttEndDate());
        model.setPerAttPeriod(scope.getPrimaryId());
        List<DynamicObject> items = AttConfirmHelper.items(model);
        if (gen.isZeroItemNoGen() && items.stream().allMatch(i -> i.getBigDecimal("value") == null
                || BigDecimal.ZERO.compareTo(i.getBigDecimal("value")) == 0)) {
            return ResManager.loadKDString("没有考勤核算结果。", "AttConfirmOpServiceImpl_4", PROJECT);
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(RECORD);
        for (DynamicObject old : existing) {
            old.set("datastatus", AttConfirmDataStatusEnum.INVALID.getCode());
            helper.saveOne(old);
        }
        DynamicObject record = helper.generateEmptyDynamicObject();
        record.set("type", gen.getType().getCode());
        record.set("status", AttConRecordStatusEnum.GEN.getCode());
        record.set("datastatus", AttConfirmDataStatusEnum.EFFECT.getCode());
        record.set("showlast", gen.isShowLast());
        record.set("confirmlock", gen.isConfirmLock());
        record.set("attfile", scope.getFileBoId());
        record.set("attfileversion", scope.getFileId());
        record.set("startdate", scope.getPerAttBeginDate());
        record.set("enddate", scope.getPerAttEndDate());
        record.set("perattperiod", scope.getPrimaryId());
        record.set("receiver", file.getLong("employee.userid"));
        record.set("createtime", new Date());
        helper.saveOne(record);
        return null;
    }

    private static AttConfirmRecordTipsModel tips(DynamicObject file, Date start, Date end, String msg) {
        AttConfirmRecordTipsModel tips = new AttConfirmRecordTipsModel();
        if (file != null) {
            tips.setName(file.getString("name"));
            tips.setFileNumber(file.getString("number"));
            tips.setPersonNum(file.getString("personnum"));
        }
        tips.setStartDate(start);
        tips.setEndDate(end);
        tips.setMsg(msg);
        return tips;
    }

    private static DynamicObject load(String entity, Long id) {
        return new HRBaseServiceHelper(entity).queryOne(id == null ? 0L : id);
    }
}
