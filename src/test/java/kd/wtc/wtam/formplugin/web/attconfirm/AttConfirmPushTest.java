/*
 * Tests the push popup opened from the record list, and the push-record list that pushes write to.
 * data() seeds the fixture plus two message scenes, each with one template on its own channel, and
 * keeps them in fields that the assertions compare against. pushPopup selects records and runs
 * push. The tests then check that the popup preloads the current user's latest template and its
 * scene, and that the scene limits the template picker. They also check that OK sends only the
 * eligible records and reports failures through a result form and the push-record list.
 */
package kd.wtc.wtam.formplugin.web.attconfirm;

import static kd.wtc.wtam.formplugin.web.attconfirm.AttConfirmData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.wtc.wtam.Seed;

class AttConfirmPushTest {
    /**
     * Set by data(). JUnit creates a new test instance for each test method by default, so these
     * fields never carry over between tests.
     */
    DynamicObject scene1;
    DynamicObject scene2;
    DynamicObject template1;
    DynamicObject template2;

    AttConfirmData data() {
        AttConfirmData d = new AttConfirmData();
        scene1 = Seed.row("wtp_msgscene", "number", "S1", "name", "Confirm");
        scene2 = Seed.row("wtp_msgscene", "number", "S2", "name", "Remind");
        // msgscenevalue holds an array of scene keys, which links each template to exactly one
        // scene here.
        template1 = Seed.row("wtp_msgtemplate", "number", "T1", "msgtemplate", "Please confirm", "msgchannel", "email",
                "msgscenevalue", new Object[] {scene1.getPkValue()});
        template2 = Seed.row("wtp_msgtemplate", "number", "T2", "msgtemplate", "Reminder", "msgchannel", "sms",
                "msgscenevalue", new Object[] {scene2.getPkValue()});
        return d;
    }

    /**
     * Selects by record key, because the record list's rows are the records themselves.
     */
    static FormView pushPopup(ListView list, Object... pks) {
        list.selectRows(pks);
        list.invokeOperation("push");
        return list.lastShownForm();
    }

    @Test
    void popupTakesTheLastPushAndTheSceneNarrowsTemplates() { // ACPG-1, ACPG-2, ACPG-3
        AttConfirmData d = data();
        DynamicObject r = day(d.s.file, GEN, "2026-03-02");
        // Three earlier pushes. User 1's later push used template1, and user 2's push is the
        // newest overall, so the popup must pick the newest push by sender 1, not the newest push
        // of all.
        Seed.row("wtam_attconpushrecord", "sender", 1L, "createtime", Seed.date("2026-01-01"), "msgtemplate", template2.getPkValue());
        Seed.row("wtam_attconpushrecord", "sender", 1L, "createtime", Seed.date("2026-02-01"), "msgtemplate", template1.getPkValue());
        Seed.row("wtam_attconpushrecord", "sender", 2L, "createtime", Seed.date("2026-03-01"), "msgtemplate", template2.getPkValue());
        FormView push = pushPopup(list("wtam_attconrecord"), r.getPkValue());
        DynamicObject entity = push.getModel().getDataEntity();
        assertEquals(template1.getPkValue(), entity.getDynamicObject("msgtemplate").getPkValue());
        assertEquals(scene1.getPkValue(), entity.getDynamicObject("msgtplscene").getPkValue());
        // Only the templates of the preselected scene are offered, so T1 is the single choice.
        List<DynamicObject> templates = push.f7("msgtemplate", -1);
        assertEquals(1, templates.size());
        assertEquals("T1", templates.get(0).getString("number"));
        // Changing the scene clears the chosen template and switches the picker to the new scene's
        // templates, leaving T2.
        push.getModel().setValue("msgtplscene", scene2.getPkValue());
        assertNull(entity.get("msgtemplate"));
        assertEquals("T2", push.f7("msgtemplate", -1).get(0).getString("number"));
    }

    @Test
    void pushIsRefusedWhenTheListPermissionChanged() { // ACPG-4
        AttConfirmData d = data();
        DynamicObject r = day(d.s.file, GEN, "2026-03-02");
        FormView push = pushPopup(list("wtam_attconrecord"), r.getPkValue());
        // User 1 now gets an org permission row for org2 only, while the record sits in the
        // standard org. OK must therefore fail, keep the popup open and leave the status at GEN.
        Seed.row("perm_userorg", "user", 1L, "org", d.org2.getPkValue());
        push.click("btnok");
        assertFalse(push.isClosed());
        assertEquals(GEN, load("wtam_attconrecord", r).getString("status"));
    }

    @Test
    void pushSendsTheRecordsAndTheirDetailsCanBeViewed() { // ACPG-5, ACPL-1, ACPD-1
        AttConfirmData d = data();
        DynamicObject r1 = day(d.s.file, GEN, "2026-03-02");
        // This record is already CONFIRM, so of the two pushed records one succeeds and one fails.
        DynamicObject r2 = day(d.file2, CONFIRM, "2026-03-02");
        daily(d.s.file, "2026-03-02", "late", 1);
        ListView list = list("wtam_attconrecord");
        FormView push = pushPopup(list, r1.getPkValue(), r2.getPkValue());
        push.getModel().setValue("msgtplscene", scene1.getPkValue());
        push.getModel().setValue("msgtemplate", template1.getPkValue());
        push.click("btnok");
        assertTrue(push.isClosed());
        assertEquals(SEND, load("wtam_attconrecord", r1).getString("status"));
        assertEquals(CONFIRM, load("wtam_attconrecord", r2).getString("status"));
        // Only the GEN record that moved to SEND gets a bill row.
        assertEquals(1, Store.query("wtam_attconfirmbill").size());
        // With a failure present there is no toast; the list instead shows a result form with
        // failnum 1 and no part-success block.
        assertTrue(list.getNotifications().isEmpty());
        FormView result = list.lastShownForm();
        assertEquals("1", ((Label) result.getControl("failnum")).getText());
        assertFalse(result.isVisible("flexpartsuccess"));
        ListView records = list("wtam_attconpushrecord");
        DynamicObject pushed = records.getRows().get(0);
        assertEquals(template1.getPkValue(), pushed.getDynamicObject("msgtemplate").getPkValue());
        // Clicking the number of the first push record opens its detail modally. The tips text
        // restates the totals: 2 pushed, 1 success, 1 failure.
        records.hyperLinkClick("number", 0);
        FormView detail = records.lastShownForm();
        assertEquals("wtam_attconpushdetail", detail.getFormId());
        assertEquals(ShowType.Modal, detail.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals("共推送2条考勤确认单，成功1条，失败1条。", ((Label) detail.getControl("tips")).getText());
    }
}
