/*
 * Fills the entry grid of the operation-result detail popup from an AttConfirmRecordOpResult
 * passed as a JSON custom parameter, writing one row per tips model when the form creates its
 * data.
 */
package kd.wtc.wtam.formplugin.web.attconfirm;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtp.common.model.attconfirm.AttConfirmRecordOpResult;
import kd.wtc.wtp.common.model.attconfirm.AttConfirmRecordTipsModel;

/**
 * description: 考勤确认操作结果明细弹窗
 */
public final class AttConfirmViewDetailPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);
        // The entries are loaded once, at the point where the form creates its new data.
        initEntryEntity();
    }

    private void initEntryEntity() {
        String customParam = (String) getView().getFormShowParameter().getCustomParam("AttConfirmRecordOpResult");
        // A missing or empty parameter, or a result without tips models, leaves the grid as it is.
        if (WTCStringUtils.isNotEmpty(customParam)) {
            AttConfirmRecordOpResult attConfirmRecordOpResult = JSON.parseObject(customParam, AttConfirmRecordOpResult.class);
            if (attConfirmRecordOpResult != null && WTCCollections.isNotEmpty(attConfirmRecordOpResult.getAttConfirmRecordTipsModels())) {
                AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
                // Existing rows are cleared first, so the grid holds only the rows of this result.
                model.deleteEntryData("entryentity");
                TableValueSetter vs = new TableValueSetter(new String[0]);
                // i is the row index passed to set and must advance in step with addRow; for two
                // tips models, the values go to rows 0 and 1.
                int i = 0;
                for (AttConfirmRecordTipsModel attConfirmRecordTipsModel : attConfirmRecordOpResult.getAttConfirmRecordTipsModels()) {
                    TableValueSetter tableValueSetter = vs.addRow(new Object[0]);
                    tableValueSetter.set("name", attConfirmRecordTipsModel.getName(), i);
                    tableValueSetter.set("number", attConfirmRecordTipsModel.getFileNumber(), i);
                    tableValueSetter.set("empnumber", attConfirmRecordTipsModel.getPersonNum(), i);
                    // Dates are written as yyyy-MM-dd text, and a null date leaves that cell
                    // unset.
                    if (attConfirmRecordTipsModel.getStartDate() != null) {
                        tableValueSetter.set("startdate", HRDateTimeUtils.format(attConfirmRecordTipsModel.getStartDate(), "yyyy-MM-dd"), i);
                    }
                    if (attConfirmRecordTipsModel.getEndDate() != null) {
                        tableValueSetter.set("enddate", HRDateTimeUtils.format(attConfirmRecordTipsModel.getEndDate(), "yyyy-MM-dd"), i);
                    }
                    tableValueSetter.set("msg", attConfirmRecordTipsModel.getMsg(), i);
                    i++;
                }
                // All rows are created in one batch between beginInit and endInit, and then
                // updateView redraws the grid.
                model.beginInit();
                model.batchCreateNewEntryRow("entryentity", vs);
                model.endInit();
                getView().updateView("entryentity");
            }
        }
    }
}
