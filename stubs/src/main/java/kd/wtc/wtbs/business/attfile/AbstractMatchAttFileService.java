// Stand-in for the vendor's attendance-file matching: finds the file of a person number valid on a bill's trip date.
package kd.wtc.wtbs.business.attfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.plugin.AfterParseBillDataEventArgs;
import kd.wtc.wtbs.common.util.SystemParamQueryUtil;
import kd.wtc.wtbs.common.util.WTCDateUtils;

public abstract class AbstractMatchAttFileService {

    /** True when bills are matched to files on their trip start date (system parameter), false for the end date. */
    public static boolean useStartDateCheckBill() {
        return SystemParamQueryUtil.getBillSystemParam().isStartDateCheck();
    }

    /**
     * For each parsed bill that carries a person number, writes the number of that person's file valid on the
     * earliest dateKey of its entryKey rows under attFileKey ({"number": ...}).
     */
    public static void buildBillData(AfterParseBillDataEventArgs args, String entryKey, String personNumKey,
                                     String attFileKey, String dateKey) {
        for (ImportBillData data : args.getBillDatas()) {
            JSONObject bill = data.getData().getJSONObject(data.getMainEntityId());
            matchInto(bill, personNumKey, attFileKey, entryDates(bill, entryKey, dateKey));
        }
    }

    /**
     * The readable dates of the field in the bill's entry rows. A bill without rows is matched on today, so that
     * the file it names can still be checked.
     */
    protected static List<Date> entryDates(JSONObject bill, String entryKey, String dateKey) {
        List<Date> dates = new ArrayList<>();
        JSONArray rows = bill.getJSONArray(entryKey);
        if (rows == null || rows.isEmpty()) {
            dates.add(WTCDateUtils.getDayStart(new Date()));
            return dates;
        }
        for (Object row : rows) {
            try {
                Date date = row instanceof JSONObject ? ((JSONObject) row).getDate(dateKey) : null;
                if (date != null) {
                    dates.add(date);
                }
            } catch (RuntimeException unreadable) {
                // reported by the import's field validator
            }
        }
        return dates;
    }

    /**
     * A bill with a person number gets the number of the file matched on the earliest date under attFileKey,
     * or loses attFileKey when none matches. A bill without one keeps the file it names.
     */
    protected static void matchInto(JSONObject bill, String personNumKey, String attFileKey, List<Date> dates) {
        String personNum = bill.getString(personNumKey);
        if (personNum == null || personNum.isEmpty() || dates.isEmpty()) {
            return;
        }
        DynamicObject file = matchAttFile(personNum, Collections.min(dates));
        if (file == null) {
            bill.remove(attFileKey);
        } else {
            JSONObject f7 = new JSONObject();
            f7.put("number", file.getString("number"));
            bill.put(attFileKey, f7);
        }
    }

    /** The file (wtp_attfilebase) of the person number whose validity holds the day, or null. */
    protected static DynamicObject matchAttFile(String personNum, Date day) {
        Date dayStart = WTCDateUtils.getDayStart(day);
        DynamicObject[] files = new HRBaseServiceHelper(AttFileQueryService.ENTITY_ATT_FILE)
                .loadDynamicObjectArray(new QFilter[]{new QFilter("personnum", "=", personNum)});
        for (DynamicObject file : files) {
            if (AttFileQueryService.isValidOn(file, dayStart)) {
                return file;
            }
        }
        return null;
    }
}
