/*
 * Builds the mobile "change history" list for one business-trip bill. The bill id arrives as the
 * custom parameter pkId. beforeBindData loads that bill and getBillHistory gathers every bill
 * sharing its originalid. getLinkDy keeps only those reached by following parent links back from
 * the opened bill, and the chain is then sorted newest first. setCardEntry writes one card row per
 * bill, numbering the changes so the oldest row is labelled as the original. preOpenForm only sets
 * the caption.
 */
package kd.wtc.wtam.formplugin.mob.busitripbill;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtam.business.busitripmobile.BusiTripBillUtil;
import kd.wtc.wtam.business.busitripmobile.MobBusiChangeHelper;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.enums.bill.BillApplyTypeEnum;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCInteDateUtil;
import kd.wtc.wtbs.common.util.third.collect.Lists;

public final class BusiTripHistoryPlugin extends AbstractMobFormPlugin {
    private static final Log LOG = LogFactory.getLog(BusiTripHistoryPlugin.class);

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // The caller may pass pkId as a String (parsed with Long.valueOf) or as a Long; any other
        // non-null type fails the cast. A missing id leaves the entry empty.
        Object pkIdObj = getView().getFormShowParameter().getCustomParam("pkId");
        Long pkId;
        if (pkIdObj instanceof String) {
            pkId = Long.valueOf(String.valueOf(pkIdObj));
        } else {
            pkId = (Long) pkIdObj;
        }
        if (pkId == null) {
            return;
        }
        LOG.info("BusiTripHistoryPlugin.beforeBindData.pkId:{}", pkId);
        // The opened bill seeds the chain, so it always appears as the first collected row even
        // before sorting.
        DynamicObject busiTripBill = MobBusiChangeHelper.getInstance().loadSingle(pkId);
        List<DynamicObject> billHistoryList = getBillHistory(busiTripBill);
        LOG.info("BusiTripHistoryPlugin.beforeBindData.billHistoryList:{}", billHistoryList);
        setCardEntry(billHistoryList);

    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs evt) {
        super.preOpenForm(evt);
        MobileFormShowParameter formShowParameter = (MobileFormShowParameter) evt.getFormShowParameter();
        formShowParameter.setCaption(ResManager.loadKDString("变更历史", "BusiTripHistoryPlugin_4",
                "wtc-wtam-formplugin", new Object[0]));
    }

    /**
     * Expects the list sorted newest first, so index 0 is the latest bill and the last index is
     * the oldest.
     */
    private void setCardEntry(List<DynamicObject> billHistoryList) {
        for (int index = 0; index < billHistoryList.size(); index++) {
            // 变更次数
            int changeCount = billHistoryList.size() - index - 1;
            int rowIndex = this.getModel().createNewEntryRow("entryentity");
            if (changeCount == 0) {
                this.getModel().setValue("changenum", ResManager.loadKDString("【原单】", "BusiTripHistoryPlugin_0",
                        "wtc-wtam-formplugin", new Object[0]), rowIndex);
                CardEntry cardEntry = (CardEntry) getView().getControl("entryentity");
                // Only the original row hides the treatment-method panel, because it has no
                // adjust/void outcome to show.
                cardEntry.setChildVisible(false, rowIndex, new String[]{"trestmethodflex"});
            } else {
                this.getModel().setValue("changenum",
                        ResManager.loadKDString("“第%s次变更”", "BusiTripHistoryPlugin_1","wtc-wtam-formplugin", new Object[]{changeCount}),
                        rowIndex);
                // isnottrip true marks the change as a void; false marks an adjustment.
                boolean treatMethod = billHistoryList.get(index).getBoolean("isnottrip");
                if (!treatMethod) {
                    this.getModel().setValue("trestmethod",
                            ResManager.loadKDString("单据调整", "BusiTripHistoryPlugin_2","wtc-wtam-formplugin", new Object[0]),
                            rowIndex);
                } else {
                    this.getModel().setValue("trestmethod",
                            ResManager.loadKDString("单据作废", "BusiTripHistoryPlugin_3","wtc-wtam-formplugin", new Object[0]),
                            rowIndex);
                }
            }
            String applyType = billHistoryList.get(index).getString("applytyperadio");
            String applyTypeOther =
                    BillApplyTypeEnum.OTHER.getCode().equals(applyType) ? ResManager.loadKDString("为他人申请",
                            "BusiTripHistoryPlugin_8", "wtc-wtam-formplugin", new Object[0]) : "";
            // The pattern is loaded without arguments so its {0}..{3} placeholders survive for
            // MessageFormat below. The slots are the attendance file name, the optional "for
            // others" text, the bill type name and the optional "change" text.
            String titleStr = ResManager.loadKDString("{0}的{1}{2}{3}单", "BusiTripHistoryPlugin_5",
			        "wtc-wtam-formplugin", new Object[0]);
            boolean isChange = billHistoryList.get(index).getBoolean("ischange");
            String oriOrChangeStr =
                    isChange ? ResManager.loadKDString("变更", "BusiTripHistoryPlugin_6", "wtc-wtam-formplugin",
                            new Object[0]) : "";
            titleStr = MessageFormat.format(titleStr, billHistoryList.get(index).getString("attfile.textname"),
                    applyTypeOther, BillTypeEnum.EVECTIONBILL.getBillName(), oriOrChangeStr);

			this.getModel().setValue("changetitle", titleStr, rowIndex);

			String sdate =
					WTCInteDateUtil.formatDateBySysTzAndUserFmt(billHistoryList.get(index).getDate("sdate"));
			this.getModel().setValue("starttime", sdate, rowIndex);

			String edate =
					WTCInteDateUtil.formatDateBySysTzAndUserFmt(billHistoryList.get(index).getDate("edate"));
            this.getModel().setValue("endtime", edate, rowIndex);
            // Each trip-time line from the helper becomes its own line in the cell. A null or
            // empty result leaves the cell blank.
            List<String> tripTotalTimeList = BusiTripBillUtil.getTripTotalTime(billHistoryList.get(index));
            String tripTotalTime = "";
            if (WTCCollections.isNotEmpty(tripTotalTimeList)) {
                tripTotalTime = tripTotalTimeList.stream().collect(Collectors.joining("\n"));
            }
            this.getModel().setValue("busitriptime", tripTotalTime, rowIndex);
            String applydate = WTCInteDateUtil.formatBySysTzAndUserFmt(billHistoryList.get(index).getDate(
                    "applydate"));
            this.getModel().setValue("submitdate", applydate, rowIndex);
        }
    }

    /**
     * 获取历史记录
     */
    private List<DynamicObject> getBillHistory(DynamicObject busiTripBill) {
        // Narrows the candidates to bills sharing the opened bill's originalid. getLinkDy then
        // keeps only the parent chain from that set.
        QFilter filter = new QFilter("originalid", "=", busiTripBill.getLong("originalid"));
        DynamicObject[] busiTripBills = MobBusiChangeHelper.getInstance().loadDynamicObjectArray(filter.toArray());
        List<DynamicObject> busiTripBillAllHistoryList = Lists.newArrayList(busiTripBills);
        List<DynamicObject> afterFilter = new ArrayList<>(10);
        afterFilter.add(busiTripBill);
        // 过滤历史
        getLinkDy(busiTripBill, busiTripBillAllHistoryList, afterFilter);
        // 按创建时间倒序排序
        afterFilter.sort(new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                Date date1 = o1.getDate("createtime");
                Date date2 = o2.getDate("createtime");
                date1 = date1 == null ? WTCDateUtils.getMinEndDate() : date1;
                date2 = date2 == null ? WTCDateUtils.getMinEndDate() : date2;
                return date2.compareTo(date1);
            }
        });
        return afterFilter;
    }

    /**
     * 递归查询变更链
     */
    private void getLinkDy(DynamicObject rootDy, List<DynamicObject> allDy, List<DynamicObject> matchDy) {
        // The size check stops the recursion once more than 50 bills are collected, which bounds
        // it even if parent links loop.
        if (matchDy.size() > 50) {
            return;
        }
        long parentId = WTCDynamicObjectUtils.getBaseDataId(rootDy, "parent");
        for (DynamicObject dynamicObject : allDy) {
            long id = dynamicObject.getLong("id");
            // Only the candidate whose id equals this bill's parent is added. The walk continues
            // from it only while that parent is itself a change bill, so it stops at the first
            // non-change ancestor.
            if (id != parentId) {
                continue;
            }
            matchDy.add(dynamicObject);
            boolean isChange = dynamicObject.getBoolean("ischange");
            if (isChange) {
                getLinkDy(dynamicObject, allDy, matchDy);
            }

        }
    }
}
