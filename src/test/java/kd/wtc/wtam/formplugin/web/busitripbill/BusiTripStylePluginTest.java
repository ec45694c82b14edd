package kd.wtc.wtam.formplugin.web.busitripbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.wtc.wtam.Seed;

class BusiTripStylePluginTest {
    static final String CHILD = "CACHE_SINGLE_FLEX_PAGE_ID";

    /** A new self bill in the single style with its file picked (BTSP-1, BTSP-3, BTSP-4). */
    static FormView singleBill(Seed s) {
        Seed.row("wtbs_billsysparam", "singlestyle", true);
        FormView bill = Host.openNew("wtam_busitripselfbill");
        bill.getModel().setValue("attfilebasef7", s.file.getPkValue());
        return bill;
    }

    static FormView child(FormView bill) {
        return Host.page(bill.getPageCache().get(CHILD));
    }

    static void range(FormView dialog, String start, String end) {
        dialog.customEvent("wtctimerange", "rangeChange",
                "{\"startMethod\":2,\"endMethod\":2,\"date\":[\"" + start + "\",\"" + end + "\"]}");
    }

    @Test
    void singleStyleBillSavesTheTripOfItsChildPage() { // BTSP-1, BTSP-3, BTSP-6, BTSP-7
        Seed s = Seed.standard();
        FormView bill = singleBill(s);
        assertEquals("1", bill.getModel().getValue("billstyle"));
        FormView child = child(bill);
        assertEquals("wtam_singlebusitripinfo", child.getFormId());
        child.getModel().setValue("busitriptype", s.tripType.getPkValue());
        range(child, "2026-12-21", "2026-12-22");
        assertTrue(bill.invokeOperation("save").isSuccess(), bill.getNotifications().toString());
        DynamicObject saved = Store.load("wtam_busitripbill", bill.getModel().getDataEntity().getPkValue());
        assertEquals(1, saved.getDynamicObjectCollection("entryentity").size());
        assertNotEquals(child.getPageId(), child(bill).getPageId());
    }
}
