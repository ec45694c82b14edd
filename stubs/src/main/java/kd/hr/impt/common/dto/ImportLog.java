// Stand-in for the HR import framework's import log: one message per failed sheet row range, in the order written.
package kd.hr.impt.common.dto;

import java.util.ArrayList;
import java.util.List;

public class ImportLog {
    /** One logged failure: the sheet, its first and last row, and the message. */
    public static final class RowLog {
        public final String sheetName;
        public final int startIndex;
        public final int endIndex;
        public final String message;

        RowLog(String sheetName, int startIndex, int endIndex, String message) {
            this.sheetName = sheetName;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.message = message;
        }

        @Override
        public String toString() {
            return sheetName + " " + startIndex + "-" + endIndex + ": " + message;
        }
    }

    private final List<RowLog> rowLogs = new ArrayList<>();

    public void writeRowLog(String sheetName, int startIndex, int endIndex, String message) {
        rowLogs.add(new RowLog(sheetName, startIndex, endIndex, message));
    }

    public List<RowLog> getRowLogs() {
        return rowLogs;
    }
}
