package kd.wtc.wtam.formplugin.web.busitripbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.wtc.wtam.Seed;

class BusiTripBillEditTest {
    /** Opens a bill, picks the file and adds one trip through the dialog (BTBE-18, BTIP-10, BTBE-19). */
    static FormView billWithTrip(Seed s, String start, String end) {
        FormView bill = Host.openNew("wtam_busitripbill");
        bill.getModel().setValue("attfilebasef7", s.file.getPkValue());
        bill.itemClick("newentry");
        FormView dialog = bill.lastShownForm();
        dialog.getModel().setValue("busitriptype", s.tripType.getPkValue());
        dialog.customEvent("wtctimerange", "rangeChange",
                "{\"startMethod\":2,\"endMethod\":2,\"date\":[\"" + start + "\",\"" + end + "\"]}");
        dialog.click("btnok");
        assertTrue(dialog.isClosed());
        return bill;
    }

    @Test
    void tripAddedThroughTheDialogIsSavedWithItsTripTime() {
        Seed s = Seed.standard();
        FormView bill = billWithTrip(s, "2026-12-21", "2026-12-23");
        OperationResult result = bill.invokeOperation("save");
        assertTrue(result.isSuccess());
        DynamicObject saved = Store.load("wtam_busitripbill", result.getSuccessPkIds().get(0));
        assertEquals(s.file.getPkValue(), saved.getDynamicObject("attfile").getPkValue());
        DynamicObject row = saved.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(s.tripType.getPkValue(), row.getDynamicObject("busitriptype").getPkValue());
        assertEquals(Seed.date("2026-12-21"), row.getDate("startdate"));
        assertEquals(Seed.date("2026-12-23"), row.getDate("enddate"));
        assertEquals(0, new BigDecimal("3").compareTo(row.getBigDecimal("triptime")));
        assertEquals("A", row.getString("unit"));
    }

    @Test
    void savingWithoutTripsIsCancelledWithATip() {
        Seed s = Seed.standard();
        FormView bill = Host.openNew("wtam_busitripbill");
        bill.getModel().setValue("attfilebasef7", s.file.getPkValue());
        assertFalse(bill.invokeOperation("save").isSuccess());
        assertTrue(bill.getNotifications().contains("tip:" + kd.wtc.wtam.business.busitrip.BusiTripBillKDStringHelper.entryMust()));
        assertTrue(Store.query("wtam_busitripbill").isEmpty());
    }
}
