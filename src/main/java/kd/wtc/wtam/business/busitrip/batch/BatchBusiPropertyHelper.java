/*
 * The property map that copies the batch trip info dialog into its batch bill (see the vendor's
 * BillPropertyHelper): each picked attendance file becomes a bill row, and the dialog's trip type
 * and description go to that row's first sub-row. The trip period goes there through
 * BatchBusiTripService.bridgeEfftcTimeToSubEntry, and the applied time through fillBusiEntryInfo.
 */
package kd.wtc.wtam.business.busitrip.batch;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 批量出差明细与单据的字段对应
 */
public final class BatchBusiPropertyHelper {

    private BatchBusiPropertyHelper() {
    }

    /**
     * 明细字段 -> 单据字段
     */
    public static Map<String, String> getBillModelPropertyMap() {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("entryentity.attfilebasef7", "entryentity.attfilebasef7");
        map.put("busitriptype", "entryentity.subentryentity.busitriptype");
        map.put("desc", "entryentity.subentryentity.desc");
        return map;
    }
}
