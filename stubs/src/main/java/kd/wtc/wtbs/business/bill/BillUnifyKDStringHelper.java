// Stand-in for the vendor's shared bill texts.
package kd.wtc.wtbs.business.bill;

import kd.bos.dataentity.resource.ResManager;

public final class BillUnifyKDStringHelper {

    private static final String PROJECT = "wtc-wtbs-business";

    private BillUnifyKDStringHelper() {
    }

    /** The bill the user clicked is the one already open. */
    public static String repeat(String billNo) {
        return ResManager.loadKDString("单据{0}已打开。", "BillUnifyKDStringHelper_0", PROJECT, billNo);
    }

    /** The bill was already changed: only its newest change can be changed again. */
    public static String changeRepeat(String billName) {
        return ResManager.loadKDString("该{0}单已变更，请对最新的变更单进行变更。", "BillUnifyKDStringHelper_3", PROJECT, billName);
    }

    /** No attendance file matched the person number. */
    public static String attErrorByPersonNum(String personNumber) {
        return ResManager.loadKDString("工号“{0}”没有匹配到有效的考勤档案。", "BillUnifyKDStringHelper_1", PROJECT, personNumber);
    }

    /** The file matched by person number is incomplete (no version, file or employee). */
    public static String personNumForAttError(String billName) {
        return ResManager.loadKDString("按工号匹配的考勤档案数据不完整，无法导入{0}单。", "BillUnifyKDStringHelper_2", PROJECT, billName);
    }
}
