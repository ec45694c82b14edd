// Stand-in for the vendor's archive control of leave and trip bills: archived attendance periods are
// wtp_archiveperiod rows (attendance file boid, first and last day); a bill row that crosses the edge of an
// archived period is cut there into pieces.
package kd.wtc.wtbs.business.archctrl.split;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.wtc.wtp.business.archctrl.model.ArchiveControlSplitData;
import kd.wtc.wtbs.common.archctrl.TpBillEntityProp;
import kd.wtc.wtbs.common.enums.wtctimerange.WtcTimeRangeBtnTypeEnum;
import kd.wtc.wtbs.common.util.WTCDateUtils;

public class VaTpArchiveControlCommonService {

    /** Archived periods: attfile (the file's boid), startdate, enddate. */
    public static final String ENTITY_ARCHIVE_PERIOD = "wtp_archiveperiod";
    private static final VaTpArchiveControlCommonService INSTANCE = new VaTpArchiveControlCommonService();

    public static VaTpArchiveControlCommonService getInstance() {
        return INSTANCE;
    }

    /** A saved bill still open to change (saved, rejected or returned) that is opened for editing. */
    public boolean needSplitEntryData(String billStatus, BillOperationStatus status) {
        return status == BillOperationStatus.EDIT && ("A".equals(billStatus) || "G".equals(billStatus) || "D".equals(billStatus));
    }

    /** The same for a page status. */
    public boolean needSplitEntryData(String billStatus, kd.bos.bill.OperationStatus status) {
        return status != null && needSplitEntryData(billStatus, BillOperationStatus.valueOf(status.name()));
    }

    /**
     * The pieces of the bill's rows (of row index only, unless it is -1): a row inside one period gives one
     * piece; a row crossing the first day of an archived period, or the day after its last, is cut there.
     * A cut ends the earlier piece with the whole day before the cut (the afternoon half for half days, the
     * cut's midnight for custom times) and starts the next with the cut day (its morning half, or midnight).
     */
    public List<ArchiveControlSplitData> getSplitDataListFormBill(DynamicObject bill, int index, TpBillEntityProp prop,
                                                                  Map<String, Object> params) {
        List<ArchiveControlSplitData> pieces = new ArrayList<>();
        DynamicObject[] periods = new HRBaseServiceHelper(ENTITY_ARCHIVE_PERIOD).query("attfile,startdate,enddate",
                new QFilter[]{new QFilter("attfile", "=", bill.getLong(prop.getAttFile()))});
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(prop.getEntryKey());
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            Date start = row.getDate(prop.getStartDate());
            Date end = row.getDate(prop.getEndDate());
            if (index >= 0 && i != index || start == null || end == null) {
                continue;
            }
            boolean custom = WtcTimeRangeBtnTypeEnum.CUSTOM.value.equals(row.getString(prop.getStartMethod()));
            TreeSet<Date> cuts = new TreeSet<>();
            for (DynamicObject period : periods) {
                for (Date cut : new Date[]{WTCDateUtils.getDayStart(period.getDate("startdate")),
                        WTCDateUtils.addDays(WTCDateUtils.getDayStart(period.getDate("enddate")), 1)}) {
                    if (cut.after(WTCDateUtils.getDayStart(start)) && !cut.after(end) && !(custom && cut.equals(end))) {
                        cuts.add(cut);
                    }
                }
            }
            String startMethod = row.getString(prop.getStartMethod());
            String endMethod = row.getString(prop.getEndMethod());
            boolean day = WtcTimeRangeBtnTypeEnum.DAY.value.equals(startMethod);
            for (Date cut : cuts) {
                pieces.add(new ArchiveControlSplitData(i, start, custom ? cut : WTCDateUtils.addDays(cut, -1), startMethod,
                        custom || day ? startMethod : WtcTimeRangeBtnTypeEnum.HALF_DOWN.value));
                start = cut;
                startMethod = custom || day ? startMethod : WtcTimeRangeBtnTypeEnum.HALF_UP.value;
            }
            pieces.add(new ArchiveControlSplitData(i, start, end, startMethod, endMethod));
        }
        return pieces;
    }

    /** A tip naming the rows that were cut into several pieces; nothing when none was. */
    public void showEntryStorageInfo(IFormView view, List<ArchiveControlSplitData> pieces) {
        TreeSet<String> splitRows = new TreeSet<>();
        for (ArchiveControlSplitData piece : pieces) {
            if (pieces.stream().filter(p -> p.getDataIndex() == piece.getDataIndex()).count() > 1) {
                splitRows.add(String.valueOf(piece.getDataIndex() + 1));
            }
        }
        if (!splitRows.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("第{0}行出差时段跨越考勤归档期间，已按归档期间拆分。",
                    "VaTpArchiveControlCommonService_0", "wtc-wtbs-business", String.join("、", splitRows)));
        }
    }
}
