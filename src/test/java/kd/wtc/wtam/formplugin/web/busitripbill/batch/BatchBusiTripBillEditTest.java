package kd.wtc.wtam.formplugin.web.busitripbill.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.wtc.wtam.Seed;

class BatchBusiTripBillEditTest {

    @Test
    void everyPickedPersonGetsARowWithItsTripTime() {
        BatchFixture f = new BatchFixture();
        FormView bill = f.newBill();
        FormView dialog = f.addTrips(bill, "2024-05-06", "2024-05-08", f.zhang, f.li);
        assertTrue(dialog.isClosed());
        assertEquals(2, bill.getModel().getEntryRowCount("entryentity"));
        assertEquals(new BigDecimal("3"), BatchFixture.time(bill, 1));
        assertEquals(Seed.date("2024-05-06"), BatchFixture.row(bill, 0).getDate("sdate"));
        assertEquals("共2条出差明细，合计6天", BatchFixture.summary(bill));
        assertNull(bill.getPageCache().get("busiReturnToParentData"));
    }
}
