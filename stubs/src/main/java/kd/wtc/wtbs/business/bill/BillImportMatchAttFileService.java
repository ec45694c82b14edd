// Stand-in for the vendor's import-side file matching: writes each imported bill's attendance-file number from its person number and trip date.
package kd.wtc.wtbs.business.bill;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.wtc.wtbs.business.attfile.AbstractMatchAttFileService;

public class BillImportMatchAttFileService extends AbstractMatchAttFileService {
    private final String personNumKey;
    private final String entryKey;
    private final String dateField;
    private final String attFileKey;
    private final String billName;

    /** dateKey names the entry and its date field, e.g. "entryentity.startdate". */
    public BillImportMatchAttFileService(String personNumKey, String dateKey, String attFileKey, String billName) {
        this.personNumKey = personNumKey;
        int dot = dateKey.indexOf('.');
        this.entryKey = dateKey.substring(0, dot);
        this.dateField = dateKey.substring(dot + 1);
        this.attFileKey = attFileKey;
        this.billName = billName;
    }

    /** The dates the bill is matched on: its rows' dates, today for a bill without rows, empty when no row has one. */
    public Collection<Date> getEntryDate(ImportBillData data) {
        return entryDates(bill(data), entryKey, dateField);
    }

    /**
     * Writes the matched file number into each bill with a person number. With a log, a bill whose rows carry
     * no date to match on is logged.
     */
    public void setSourceDataAttFileNum(List<ImportBillData> list, ImportLog importLog) {
        for (ImportBillData data : list) {
            Collection<Date> dates = getEntryDate(data);
            if (dates.isEmpty()) {
                if (importLog != null) {
                    importLog.writeRowLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(),
                            ResManager.loadKDString("{0}单明细没有可用于匹配考勤档案的日期。",
                                    "BillImportMatchAttFileService_0", "wtc-wtbs-business", billName));
                }
                continue;
            }
            matchInto(bill(data), personNumKey, attFileKey, new ArrayList<>(dates));
        }
    }

    private static JSONObject bill(ImportBillData data) {
        return data.getData().getJSONObject(data.getMainEntityId());
    }
}
