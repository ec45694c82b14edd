/*
 * Runs HR imports of trip bills from JSON through an import task started on the trip bill list
 * page, then checks the row log and what was stored. The bill helper builds one bill's JSON from
 * header text and comma-separated trip strings, messages turns the row log into
 * "startIndex:message" strings, and task opens the list so the import has a page id and app. Tests
 * cover person-to-file matching, choosing the file by date under a system parameter, bill-level
 * file checks, and checks on the trip count and each trip.
 */
package kd.wtc.wtam.formplugin.web.busitripbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.ImportTask;
import kd.wtc.wtam.Seed;
import kd.wtc.wtam.business.busitrip.BusiTripBillKDStringHelper;
import kd.wtc.wtbs.business.bill.BillUnifyKDStringHelper;

class BusiTripBillHRImportPluginTest {
    /** An import started from the trip-bill list of app "wtam". */
    static ImportTask task() {
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_list");
        list.setBillFormId("wtam_busitripbill");
        list.setCheckRightAppId("wtam");
        // The list page id ties the import to the list, whose app and form id appear in the task's
        // ext params.
        return new ImportTask("wtam_busitripbill", Host.open(list).getPageId());
    }

    /** A bill JSON: header fields, then its trips as "type,start,startMethod,end,endMethod". */
    static String bill(String header, String... trips) {
        StringBuilder b = new StringBuilder("{" + header + ",\"entryentity\":[");
        for (String trip : trips) {
            // The -1 limit keeps empty fields, so an empty first field gives a null trip type
            // instead of being dropped.
            String[] t = trip.split(",", -1);
            // A comma goes before every trip except the first, which directly follows the opening
            // bracket.
            b.append(b.charAt(b.length() - 1) == '[' ? "" : ",").append(String.format("{\"busitriptype\":%s,\"startdate\":\"%s\","
                    + "\"startmethod\":\"%s\",\"enddate\":\"%s\",\"endmethod\":\"%s\",\"tripresontex\":\"Meeting\"}",
                    t[0].isEmpty() ? "null" : "{\"number\":\"" + t[0] + "\"}", t[1], t[2], t[3], t[4]));
        }
        return b + "]}";
    }

    static List<String> messages(ImportLog log) {
        // Start indexes count import rows across bills: a bill with no trips takes one row and a
        // bill with n trips takes n rows, so in entryChecks the third bill starts at 1 + 101 + 1 =
        // 103.
        return log.getRowLogs().stream().map(r -> r.startIndex + ":" + r.message).collect(Collectors.toList());
    }

    static final String TRIP = "T01,2026-12-21,0,2026-12-22,1";

    @Test // BTIMP-1, BTIMP-4, BTIMP-7, BTIMP-5 (no file for the person number)
    void goodBillIsStoredFilledAndUnmatchedPersonIsLogged() {
        Seed s = Seed.standard();
        ImportTask task = task();
        // The second bill's person number has no file, so only it fails and is logged at row 2.
        ImportLog log = task.run("[" + bill("\"personnumber\":\"E001\",\"org\":{\"number\":\"ORG-1\"}", TRIP)
                + "," + bill("\"personnumber\":\"E999\"", TRIP) + "]");
        JSONObject ext = JSON.parseObject(task.getExtParams());
        assertEquals("wtam", ext.getString("checkRightAppId"));
        assertEquals("wtam_busitripbill", ext.getString("formId"));
        assertEquals(java.util.Collections.singletonList("2:" + BillUnifyKDStringHelper.attErrorByPersonNum("E999")), messages(log));
        List<DynamicObject> saved = Store.query("wtam_busitripbill");
        assertEquals(1, saved.size());
        DynamicObject bill = saved.get(0);
        assertEquals(s.file.getPkValue(), bill.getDynamicObject("attfilebasef7").getPkValue());
        assertEquals(s.file.getPkValue(), bill.getDynamicObject("attfile").getPkValue());
        assertEquals(s.employee.getPkValue(), bill.getDynamicObject("employee").getPkValue());
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").get(0);
        assertEquals("Meeting", row.getString("tripreason"));
        assertEquals("2026-12-21" + BusiTripBillKDStringHelper.dayUp(), row.getString("startdatestr"));
        assertEquals("2026-12-22" + BusiTripBillKDStringHelper.dayDown(), row.getString("enddatestr"));
        // Imported rows get enclosure mode "0".
        assertEquals("0", row.getString("enclosuremode"));
    }

    @Test // BTIMP-2, BTIMP-3: the file valid on the start date, or on the end date when the parameter says so
    void fileIsMatchedOnTheDateTheParameterChooses() {
        Seed s = Seed.standard();
        // Two files for one employee: the old one ends and the next starts right after, so a trip
        // spanning that boundary matches a different file by its start or its end.
        DynamicObject old = Seed.file(s.employee, s.org, "E002");
        old.set("enddate", Seed.date("2026-06-30"));
        Store.save(old);
        DynamicObject next = Seed.file(s.employee, s.org, "E002");
        next.set("number", "AF-E002-2");
        next.set("startdate", Seed.date("2026-07-01"));
        Store.save(next);
        String json = "[" + bill("\"personnumber\":\"E002\"", "T01,2026-06-29,2,2026-07-02,2") + "]";
        // The first run matches on the start date, picking the old file; the second, after the
        // end-date check parameter is set, picks the next file.
        task().run(json);
        Seed.row("wtbs_billsysparam", "enddatecheck", true);
        task().run(json);
        List<DynamicObject> saved = Store.query("wtam_busitripbill");
        assertEquals(old.getPkValue(), saved.get(0).getDynamicObject("attfilebasef7").getPkValue());
        assertEquals(next.getPkValue(), saved.get(1).getDynamicObject("attfilebasef7").getPkValue());
    }

    @Test // BTIMP-4, BTIMP-5: rows the field validator rejected are not checked again; the bill-level file checks
    void billLevelFileChecks() {
        Seed s = Seed.standard();
        DynamicObject otherOrg = Seed.row("bos_org", "number", "ORG-2");
        DynamicObject off = Seed.file(Seed.row("hrpi_employee", "number", "E003"), s.org, "E003");
        off.set("enable", "0");
        Store.save(off);
        // Bills at rows 1 to 4: no person number, a disabled file, a file from another org, and an
        // unknown trip type for an unknown person.
        ImportLog log = task().run("[" + bill("\"org\":{\"number\":\"ORG-1\"}", TRIP)
                + "," + bill("\"personnumber\":\"E003\"", TRIP)
                + "," + bill("\"personnumber\":\"E001\",\"org\":{\"id\":" + otherOrg.getPkValue() + "}", TRIP)
                + "," + bill("\"personnumber\":\"E999\"", "T99,2026-12-21,2,2026-12-22,2") + "]");
        List<String> messages = messages(log);
        assertEquals(4, messages.size());
        assertEquals("1:" + BusiTripBillKDStringHelper.attFileNotEmpty(), messages.get(1));
        // The field validator's type error for row 4 is logged first, and that bill gets no second
        // message for its unknown person.
        assertTrue(messages.get(0).startsWith("4:") && messages.get(0).contains("T99"));
        assertTrue(messages.get(2).startsWith("2:") && messages.get(2).contains("已禁用"));
        assertTrue(messages.get(3).startsWith("3:") && messages.get(3).contains("不属于"));
        // None of the four bills is stored.
        assertTrue(Store.query("wtam_busitripbill").isEmpty());
    }

    @Test // BTIMP-6: no trips, more than 100 trips, and each bad trip
    void entryChecks() {
        Seed.standard();
        String[] many = new String[101];
        java.util.Arrays.fill(many, TRIP);
        // Three bills: none with trips, one with 101 trips and one with two bad trips and a good
        // one.
        ImportLog log = task().run("[" + bill("\"personnumber\":\"E001\"")
                + "," + bill("\"personnumber\":\"E001\"", many)
                + "," + bill("\"personnumber\":\"E001\"", ",2026-12-21,2,2026-12-22,2", "T01,2026-12-23,1,2026-12-23,0", TRIP) + "]");
        List<String> messages = messages(log);
        assertEquals(4, messages.size());
        assertEquals("1:" + BusiTripBillKDStringHelper.entryMust(), messages.get(0));
        assertEquals("2:" + BusiTripBillKDStringHelper.maxEntry(), messages.get(1));
        // Both bad trips of the third bill are logged at its start row 103, and its good trip does
        // not save it.
        assertTrue(messages.get(2).startsWith("103:") && messages.get(3).startsWith("103:"));
        assertTrue(Store.query("wtam_busitripbill").isEmpty());
    }
}
