/*
 * Tests the generation popup that the record list's gen operation opens. It covers the
 * attendance-file picker, the limits on files, days and periods, generation by date and by period,
 * and closing the popup together with its result page. Tests set popup fields through the model
 * and click btnok. Validation messages accumulate in the popup's notifications in order, so the
 * index checked grows with each step. On success the popup closes and the list shows
 * wtam_attconopresult, with counts taken per person.
 */
package kd.wtc.wtam.formplugin.web.attconfirm;

import static kd.wtc.wtam.formplugin.web.attconfirm.AttConfirmData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormPlugin;
import kd.bos.form.control.Label;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.wtc.wtam.Seed;
import kd.wtc.wtp.business.attconfirm.AttConfirmHelper;
import kd.wtc.wtp.common.model.attconfirm.AttConfirmRecordOpResult;

class AttConfirmRecordGenTest {
    /**
     * No row selection is needed; gen only opens the popup.
     */
    static FormView genPopup(ListView list) {
        list.invokeOperation("gen");
        return list.lastShownForm();
    }

    static String label(FormView view, String key) {
        return ((Label) view.getControl(key)).getText();
    }

    @Test
    void filePickerKeepsPermittedOrgsAndDataRule() { // ACRG-1
        AttConfirmData d = new AttConfirmData();
        FormView gen = genPopup(list("wtam_attconrecord"));
        // Both files are visible at first. A perm_userorg row for org2 then narrows the picker to
        // file2 (E002).
        assertEquals(2, gen.f7("attfile", -1).size());
        Seed.row("perm_userorg", "user", 1L, "org", d.org2.getPkValue());
        List<DynamicObject> files = gen.f7("attfile", -1);
        assertEquals(1, files.size());
        assertEquals("E002", files.get(0).getString("personnum"));
        // The data rule admits only E001 while the org permission admits only E002, so the picker
        // ends up empty.
        Seed.row("perm_datarule", "user", 1L, "entitynum", "wtam_attconrecord", "prop", "attfileversion", "field", "personnum", "value", "E001");
        assertTrue(gen.f7("attfile", -1).isEmpty());
    }

    @Test
    void limitsWarnWhileEditingAndStopGeneration() { // ACRG-2, ACRG-3, ACRG-4, ACRG-5
        AttConfirmData d = new AttConfirmData();
        // Project parameters set both the file limit and the period limit to 1.
        Seed.row("wtc_projectparam", "number", "kd.wtc.wtp.formplugin.web.attconfirm.fileLimit", "value", "1");
        Seed.row("wtc_projectparam", "number", "kd.wtc.wtp.formplugin.web.attconfirm.periodLimit", "value", "1");
        ListView list = list("wtam_attconrecord");
        FormView gen = genPopup(list);
        // Two files exceed the limit of 1, so the error appears at once while editing, not only on
        // OK.
        gen.getModel().setValue("attfile", new Object[] {d.s.file.getPkValue(), d.file2.getPkValue()});
        assertEquals("error:最多可选择1个考勤档案。", gen.getNotifications().get(0));
        // Setting only the start date adds no message, which keeps the count at 1.
        gen.getModel().setValue("startdate", Seed.date("2026-03-01"));
        assertEquals(1, gen.getNotifications().size());
        // Counting both ends, the range from the first of a month to the first of the next is 32
        // days, over the limit of 31. Ending on the 31st gives exactly 31 days and adds no
        // message.
        gen.getModel().setValue("enddate", Seed.date("2026-04-01"));
        assertEquals("error:日期范围最多31天。", gen.getNotifications().get(1));
        gen.getModel().setValue("enddate", Seed.date("2026-03-31"));
        assertEquals(2, gen.getNotifications().size());
        // Two periods exceed the period limit of 1. The periodentry values are the shared period
        // keys.
        gen.getModel().setValue("attperiodentry", new Object[] {period(d.s.file, "2026-01-01", "2026-01-31").getLong("periodentry"),
            period(d.s.file, "2026-02-01", "2026-02-28").getLong("periodentry")});
        assertEquals("error:最多可选择1个考勤期间。", gen.getNotifications().get(2));
        // OK checks again and reports the file limit first. The popup stays open and no record is
        // written.
        gen.click("btnok");
        assertEquals("error:最多可选择1个考勤档案。", gen.getNotifications().get(3));
        assertFalse(gen.isClosed());
        assertTrue(Store.query("wtam_attconrecord").isEmpty());
    }

    @Test
    void generationByDateHandsTheResultToTheList() { // ACRG-6, ACRG-8, ACRL-10
        AttConfirmData d = new AttConfirmData();
        // A sent record already exists for the standard file on day 3.
        day(d.s.file, SEND, "2026-03-03");
        ListView list = list("wtam_attconrecord");
        FormView gen = genPopup(list);
        gen.getModel().setValue("attfile", new Object[] {d.s.file.getPkValue(), d.file2.getPkValue()});
        gen.getModel().setValue("startdate", Seed.date("2026-03-01"));
        gen.getModel().setValue("enddate", Seed.date("2026-04-01"));
        // The 32-day range is refused here too, without any project parameters seeded, so the
        // popup stays open.
        gen.click("btnok");
        assertFalse(gen.isClosed());
        // Days 1 to 3 for two files make six day slots. Day 3 of the standard file already exists,
        // so 5 GEN records are made and the list shows 6 rows.
        gen.getModel().setValue("enddate", Seed.date("2026-03-03"));
        gen.click("btnok");
        assertTrue(gen.isClosed());
        assertEquals(6, list.getRows().size());
        // Each GEN record is keyed as its file key plus the day of month of its start and end, so
        // file2's day-3 record reads as its key followed by "33".
        List<String> days = Store.query("wtam_attconrecord").stream().filter(r -> GEN.equals(r.getString("status")))
                .map(r -> r.getString("attfile") + r.getDate("startdate").getDate() + r.getDate("enddate").getDate()).sorted().collect(Collectors.toList());
        assertEquals(5, days.size());
        assertTrue(days.contains(d.file2.getPkValue() + "33"));
        FormView result = list.lastShownForm();
        assertEquals("wtam_attconopresult", result.getFormId());
        // Counts are per person. The standard file is a partial success because its day 3 already
        // existed, and file2 is a full success.
        assertEquals("2", label(result, "totalnum"));
        assertEquals("1", label(result, "successnum"));
        assertEquals("1", label(result, "partsuccessnum"));
        assertEquals("成功人数：", label(result, "successnametxt"));
        assertTrue(result.isVisible("flexpartsuccess"));
        assertTrue(result.isVisible("viewdetail"));
    }

    @Test
    void generationByPeriodUsesThePersonsPeriodsAndSkipsZeroResults() { // ACRG-7
        AttConfirmData d = new AttConfirmData();
        DynamicObject p1 = period(d.s.file, "2026-03-01", "2026-03-31");
        DynamicObject p2 = period(d.file2, "2026-03-05", "2026-03-31");
        // The standard file has a non-zero absence value in its period, while file2 has only 0.
        persum(p1.getLong("id"), d.s.file, "absence", 1.5);
        persum(p2.getLong("id"), d.file2, "absence", 0);
        ListView list = list("wtam_attconrecord");
        FormView gen = genPopup(list);
        // By-period mode with noculresult set takes each range from the person's period, and a
        // file whose only value is zero gets no record.
        gen.getModel().setValue("type", BY_PERIOD);
        gen.getModel().setValue("noculresult", true);
        gen.getModel().setValue("attfile", new Object[] {d.s.file.getPkValue(), d.file2.getPkValue()});
        gen.getModel().setValue("attperiodentry", new Object[] {p1.getLong("periodentry"), p2.getLong("periodentry")});
        gen.click("btnok");
        List<DynamicObject> records = Store.query("wtam_attconrecord");
        assertEquals(1, records.size());
        // The single record points at p1's per-person id and ends where that period ends.
        assertEquals(p1.getLong("id"), records.get(0).getLong("perattperiod"));
        assertEquals(Seed.date("2026-03-31"), records.get(0).getDate("enddate"));
        // file2, which had only a zero result, counts as the one failure.
        assertEquals("1", label(list.lastShownForm(), "failnum"));
    }

    @Test
    void popupClosesWhenAResultPageItOpenedCloses() { // ACRG-9
        new AttConfirmData();
        FormView gen = genPopup(list("wtam_attconrecord"));
        // The popup's first plugin is passed as the owner of the result page, so that page becomes
        // the popup's child.
        IFormPlugin plugin = gen.getPlugins().get(0);
        AttConfirmHelper.getInstance().genShowAttConfirmOpResult(new AttConfirmRecordOpResult(), plugin, gen, "wtam_attconopresult");
        // Closing that result page also closes the popup.
        gen.lastShownForm().close();
        assertTrue(gen.isClosed());
    }
}
