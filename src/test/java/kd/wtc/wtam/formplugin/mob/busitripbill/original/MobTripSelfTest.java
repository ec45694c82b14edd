package kd.wtc.wtam.formplugin.mob.busitripbill.original;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.wtc.wtam.Seed;

/** The mobile self-apply edit page wtam_busitripselfbillmob. */
class MobTripSelfTest {

    /** BTMS-2, BTMS-3, BTMS-4: a new self bill is filled from the user's latest file, or stopped with a tip. */
    @Test
    void newSelfBillIsPrefilledFromTheLatestAttendanceFile() {
        Seed s = Seed.standard();
        FormView page = Host.openNew("wtam_busitripselfbillmob");
        DynamicObject bill = page.getModel().getDataEntity();
        assertEquals(s.employee.getPkValue(), bill.getDynamicObject("employee").getPkValue());
        assertEquals(s.file.getPkValue(), bill.getDynamicObject("attfile").getPkValue());
        assertEquals(s.file.getPkValue(), bill.getDynamicObject("attfilebasef7").getPkValue());
        assertEquals(s.org.getPkValue(), bill.getDynamicObject("org").getPkValue());
        assertEquals("0", bill.getString("applytyperadio"));
        assertEquals(1, bill.getDynamicObjectCollection("entryentity").size());
        assertFalse(page.isVisible("vectorap"));
        assertEquals("1", page.getPageCache().get("isoneperson"));

        Seed.standard();
        new kd.hr.hbp.business.servicehelper.HRBaseServiceHelper("wtp_attfilebase").deleteByFilter(new kd.bos.orm.query.QFilter[0]);
        FormView none = Host.openNew("wtam_busitripselfbillmob");
        assertNull(none.getModel().getDataEntity().get("employee"));
        assertTrue(none.getNotifications().get(0).startsWith("tip:"));
        assertEquals(0, none.getModel().getDataEntity().getDynamicObjectCollection("entryentity").size());
    }
}
