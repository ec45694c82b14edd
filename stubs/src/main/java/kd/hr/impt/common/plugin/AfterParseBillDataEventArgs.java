// Stand-in for the HR import framework's after-parse event: the bills read from the import data.
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;

public class AfterParseBillDataEventArgs {
    private final List<ImportBillData> billDatas;

    public AfterParseBillDataEventArgs(List<ImportBillData> billDatas) {
        this.billDatas = billDatas;
    }

    public List<ImportBillData> getBillDatas() {
        return billDatas;
    }
}
