/*
 * The start: does the host's part for the first trip. It seeds an org, an employee, an attendance file
 * and a trip type, opens a new trip bill as a user would, picks the attendance file, adds a trip through
 * the trip-info dialog, saves, and prints the saved bill and its row from the store.
 */
package example;

import java.text.SimpleDateFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class FirstTrip {
    private FirstTrip() {
    }

    /**
     * Seeds the data the bill needs, then drives the bill the way a user would: set the attendance
     * file, add a trip in the dialog, confirm, and save.
     */
    public static void main(String[] args) throws Exception {
        Host.reset();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        DynamicObject org = seed("bos_org", "number", "ORG-1", "name", "Head office");
        DynamicObject employee = seed("hrpi_employee", "number", "E001", "name", "Zhang San", "userid", 1L);
        // Passes the pk values of the seeded employee and org, so the attendance file refers to
        // those two rows.
        DynamicObject file = seed("wtp_attfilebase", "number", "AF-E001", "name", "Zhang San", "personnum", "E001",
                "employee", employee.getPkValue(), "org", org.getPkValue(), "status", "C", "enable", "1",
                "iscurrentversion", true, "startdate", day.parse("2020-01-01"), "enddate", day.parse("2999-12-31"));
        // The file's boid is its own pk, so it is saved a second time to store that value.
        file.set("boid", file.getPkValue());
        new HRBaseServiceHelper("wtp_attfilebase").saveOne(file);
        DynamicObject tripType = seed("wtbd_traveltype", "number", "T01", "name", "Domestic trip", "enable", "1", "unit", "A");

        FormView bill = Host.openNew("wtam_busitripbill");
        bill.getModel().setValue("attfilebasef7", file.getPkValue());
        bill.itemClick("newentry");
        // Clicking "newentry" opens the trip-info dialog, which is read here as the bill's most
        // recently shown form.
        FormView dialog = bill.lastShownForm();
        dialog.getModel().setValue("busitriptype", tripType.getPkValue());
        // Both start and end methods are 2, the whole-day code in the bill service, so the period
        // covers whole days.
        dialog.customEvent("wtctimerange", "rangeChange", "{\"startMethod\":2,\"endMethod\":2,\"date\":[\"2026-12-21\",\"2026-12-23\"]}");
        dialog.click("btnok");
        // Saving goes through the bill's "save" operation, so the bill's save rules run.
        OperationResult result = bill.invokeOperation("save");

        // Takes the first pk that the save returned; if the save failed, the list is empty and
        // get(0) throws.
        DynamicObject saved = new HRBaseServiceHelper("wtam_busitripbill").queryOne(result.getSuccessPkIds().get(0));
        System.out.println("Saved bill " + saved.getPkValue() + ", status " + saved.getString("billstatus")
                + ", attendance file " + saved.getString("attfile.name") + ", employee " + saved.getString("employee.name"));
        for (DynamicObject row : saved.getDynamicObjectCollection("entryentity")) {
            System.out.println("  trip: " + row.getString("busitriptype.name") + " from " + row.getString("startdatestr")
                    + " to " + row.getString("enddatestr") + ", " + row.getBigDecimal("triptime") + " " + row.getString("unit")
                    + " (" + row.getString("strapplytime") + ")");
        }
        // Prints the notifications the bill showed during the run, such as failed checks.
        for (String note : bill.getNotifications()) {
            System.out.println("  " + note);
        }
    }

    /**
     * Takes alternating field names and values; an odd count makes values[i + 1] throw, and a name
     * that is not a String fails the cast.
     */
    private static DynamicObject seed(String entity, Object... values) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject row = helper.generateEmptyDynamicObject();
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        helper.saveOne(row);
        return row;
    }
}
