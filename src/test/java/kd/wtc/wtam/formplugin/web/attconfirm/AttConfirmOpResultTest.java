/*
 * Tests the operation result page wtam_attconopresult. Each test builds an
 * AttConfirmRecordOpResult, serialises it to JSON under the AttConfirmRecordOpResult custom
 * parameter and opens the page through Host. It then checks label texts and which parts are
 * visible. The detail link is expected only when there are failures; clicking it opens a detail
 * form with one entry row for each tips model.
 */
package kd.wtc.wtam.formplugin.web.attconfirm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.wtc.wtam.Seed;
import kd.wtc.wtp.common.enums.attconfirm.AttConfirmRecordOpEnum;
import kd.wtc.wtp.common.model.attconfirm.AttConfirmRecordOpResult;
import kd.wtc.wtp.common.model.attconfirm.AttConfirmRecordTipsModel;

class AttConfirmOpResultTest {
    /**
     * A null result opens the page with no parameter at all, which the first test uses as its
     * empty case.
     */
    static FormView open(AttConfirmRecordOpResult result) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("wtam_attconopresult");
        if (result != null) {
            p.setCustomParam("AttConfirmRecordOpResult", JSON.toJSONString(result));
        }
        return Host.open(p);
    }

    /**
     * Builds a failure tip with a fixed start date and no end date, so the detail row's enddate
     * comes out empty.
     */
    static AttConfirmRecordTipsModel tips(String name, String msg) {
        AttConfirmRecordTipsModel tips = new AttConfirmRecordTipsModel();
        tips.setName(name);
        tips.setStartDate(Seed.date("2026-03-02"));
        tips.setMsg(msg);
        return tips;
    }

    @Test
    void resultWithoutFailuresHidesTheDetailLink() { // ACOR-1, ACOR-2, ACOR-3, ACOR-4, ACOR-5
        // Resets the host so that forms from earlier tests do not leak into lastShownForm. No
        // AttConfirmData is built, because the page only reads its parameter.
        Host.reset();
        FormView empty = open(null);
        assertFalse(empty.isVisible("viewdetail"));
        // With no parameter, the total label has null text rather than "0".
        assertEquals(null, ((Label) empty.getControl("totalnum")).getText());
        AttConfirmRecordOpResult result = new AttConfirmRecordOpResult();
        result.setOp(AttConfirmRecordOpEnum.PUSH);
        // With source type "2", the total caption is expected to count records.
        result.setSourceType("2");
        result.setTotalCount(4);
        // Four processed and three succeeded, with no fail or part-success count set. The
        // part-success block and the detail link stay hidden.
        result.setSuccessCount(3);
        FormView page = open(result);
        assertFalse(page.isVisible("viewdetail"));
        assertFalse(page.isVisible("flexpartsuccess"));
        assertEquals("总共处理考勤确认记录条数：", ((Label) page.getControl("totalnametxt")).getText());
        assertEquals("部分成功条数：", ((Label) page.getControl("partsuccessnnametxt")).getText());
        assertEquals("4", ((Label) page.getControl("totalnum")).getText());
        assertEquals("3", ((Label) page.getControl("runnum")).getText());
        // notrunnum stays "0" even though only 3 of 4 succeeded, so it is not derived as total
        // minus successes.
        assertEquals("0", ((Label) page.getControl("notrunnum")).getText());
    }

    @Test
    void viewDetailListsTheRowsThatDidNotSucceed() { // ACOR-6, ACVD-1
        Host.reset();
        AttConfirmRecordOpResult result = new AttConfirmRecordOpResult();
        result.setOp(AttConfirmRecordOpEnum.ADD);
        result.setSourceType("1");
        result.setTotalCount(2);
        result.setFailCount(2);
        // Two tips in order; the second one becomes entry row 1.
        result.setAttConfirmRecordTipsModels(Arrays.asList(tips("Zhang San", "exists"), tips("Li Si", "no data")));
        FormView page = open(result);
        page.click("viewdetail");
        FormView detail = page.lastShownForm();
        assertEquals("wtam_attconviewdetail", detail.getFormId());
        DynamicObject row = detail.getModel().getEntryEntity("entryentity").get(1);
        assertEquals(2, detail.getModel().getEntryEntity("entryentity").size());
        // Concatenates name, start text and message, so the start date must render as plain
        // year-month-day text.
        assertEquals("Li Si2026-03-02no data", row.getString("name") + row.getString("startdate") + row.getString("msg"));
        // The end date was never set, so it renders as an empty string, not null.
        assertEquals("", row.getString("enddate"));
    }
}
