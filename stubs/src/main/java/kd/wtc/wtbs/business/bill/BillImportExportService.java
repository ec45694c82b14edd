// Stand-in for the vendor's bill import/export helpers: the sheet rows an import log already reports.
package kd.wtc.wtbs.business.bill;

import java.util.HashSet;
import java.util.Set;

import kd.hr.impt.common.dto.ImportLog;

public final class BillImportExportService {

    private BillImportExportService() {
    }

    /** Every row number inside a logged row range. */
    public static Set<Integer> getImportErrorRowNumber(ImportLog importLog) {
        Set<Integer> rows = new HashSet<>();
        for (ImportLog.RowLog log : importLog.getRowLogs()) {
            for (int row = log.startIndex; row <= log.endIndex; row++) {
                rows.add(row);
            }
        }
        return rows;
    }
}
