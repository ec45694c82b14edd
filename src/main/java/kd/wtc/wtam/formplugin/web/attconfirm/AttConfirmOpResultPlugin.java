/*
 * Shows the outcome of an attendance confirmation record operation. The outcome arrives as a
 * JSON-serialized AttConfirmRecordOpResult in the AttConfirmRecordOpResult custom parameter.
 * beforeBindData parses it to fill the count labels, hide the detail link and the partial-success
 * panel when they don't apply, and pick caption wording by source type. Clicking viewdetail parses
 * the same parameter again and hands it to AttConfirmHelper to open wtam_attconviewdetail, so no
 * state is kept between the two events.
 */
package kd.wtc.wtam.formplugin.web.attconfirm;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtp.business.attconfirm.AttConfirmHelper;
import kd.wtc.wtp.common.enums.attconfirm.AttConfirmRecordOpEnum;
import kd.wtc.wtp.common.model.attconfirm.AttConfirmRecordOpResult;

public final class AttConfirmOpResultPlugin extends HRDynamicFormBasePlugin {
	
	private static final String[] NAME_LAB = new String[]{"totalname","runname","notrunname"};
	
	private static final String[] UNIT_LAB = new String[]{"totalunit","rununit","successunit","failunit","notrununit","partsuccessnunit"};
	
	/**
	 * Caption label keys, in the order getSourceTxtMap indexes them: 0 total, 1 run, 2 success, 3
	 * partial success, 4 fail, 5 not run.
	 */
	private static final String[] TXT_LAB = new String[]{"totalnametxt","runnametxt","successnametxt","partsuccessnnametxt","failnametxt","notrunnametxt"};
	
	/**
	 * The keys from here through PART_SUCCESS_NUM are the labels that receive the numeric counts
	 * in beforeBindData.
	 */
	private static final String TOTAL_NUM = "totalnum";
	
	private static final String RUN_NUM = "runnum";

	private static final String SUCCESS_NUM = "successnum";
	
	private static final String FAIL_NUM = "failnum";
	
	private static final String NOT_RUN_NUM = "notrunnum";
	
	private static final String PART_SUCCESS_NUM = "partsuccessnum";

	private static final String VIEW_DETAIL = "viewdetail";
	
	private static final String FLEX_PART_SUCCESS = "flexpartsuccess";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only viewdetail gets a click listener, so click handles just that key.
        this.addClickListeners(VIEW_DETAIL);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if(VIEW_DETAIL.equals(key)){
            // The result is taken from the show parameter again rather than from a field.
            // beforeBindData hides this link when the parameter is empty.
            String customParam = (String)this.getView().getFormShowParameter().getCustomParam("AttConfirmRecordOpResult");
            AttConfirmHelper.getInstance().genShowAttConfirmOpResult(JSON.parseObject(customParam, AttConfirmRecordOpResult.class), this, this.getView(), "wtam_attconviewdetail");
        }
    }

    @Override
	public void beforeBindData(EventObject eventObject) {
		super.beforeBindData(eventObject);
        String customParam = (String)this.getView().getFormShowParameter().getCustomParam("AttConfirmRecordOpResult");
        // With no result, the link is hidden and every label keeps its designed text.
        if(HRStringUtils.isEmpty(customParam)){
            this.getView().setVisible(false, VIEW_DETAIL);
            return;
        }
        AttConfirmRecordOpResult attConfirmRecordOpResult = JSON.parseObject(customParam, AttConfirmRecordOpResult.class);
        // The detail link stays visible only when some records partially succeeded, failed or were
        // not run. For example, with success 5 and all other counts 0, it is hidden.
        if(attConfirmRecordOpResult.getPartSuccessCount() == 0 && attConfirmRecordOpResult.getFailCount() == 0
                && attConfirmRecordOpResult.getNoRunCount() == 0){
            this.getView().setVisible(false, VIEW_DETAIL);
        }
        // The partial-success panel is shown only for the ADD operation.
        if(!AttConfirmRecordOpEnum.ADD.equals(attConfirmRecordOpResult.getOp())){
            this.getView().setVisible(false, FLEX_PART_SUCCESS);
        }
        Map<String,Map<String,String>> sourceTxtMap = this.getSourceTxtMap();
        String sourceType = attConfirmRecordOpResult.getSourceType();
        // Captions are replaced only when sourceType is one of the keys getSourceTxtMap builds
        // ("1" or "2"); otherwise the designed captions stay.
        if(WTCStringUtils.isNotEmpty(sourceType) && sourceTxtMap.containsKey(sourceType) && WTCCollections.isNotEmpty(sourceTxtMap.get(sourceType))){
            Map<String, String> txtMap = sourceTxtMap.get(sourceType);
            for(String txtLabStr : TXT_LAB){
                //没有单独配置的直接置为空
                setLabText(txtLabStr, txtMap.getOrDefault(txtLabStr, ""));
            }
        }
        setLabText(TOTAL_NUM,String.valueOf(attConfirmRecordOpResult.getTotalCount()));
        // The run count is derived as success + fail + partial success. For example, 3 + 1 + 2
        // shows 6. The not-run count is reported separately and is not part of this sum.
        setLabText(RUN_NUM,String.valueOf(attConfirmRecordOpResult.getSuccessCount() + attConfirmRecordOpResult.getFailCount() + attConfirmRecordOpResult.getPartSuccessCount()));
        setLabText(SUCCESS_NUM,String.valueOf(attConfirmRecordOpResult.getSuccessCount()));
        setLabText(FAIL_NUM,String.valueOf(attConfirmRecordOpResult.getFailCount()));
        setLabText(NOT_RUN_NUM,String.valueOf(attConfirmRecordOpResult.getNoRunCount()));
        setLabText(PART_SUCCESS_NUM,String.valueOf(attConfirmRecordOpResult.getPartSuccessCount()));
	}

	/**
     * 根据确认得数据来源构造前端展示文案差异
     */
    private Map<String,Map<String,String>> getSourceTxtMap(){
        // A new map is built on every call, with texts loaded through ResManager for the current
        // language. Key "1" holds person-count wording about archives, and key "2" holds
        // record-count wording about confirmation records.
        Map<String,Map<String,String>> sourceTxtMap = new HashMap<>(2);
        Map<String,String> fileTxtMap = new HashMap<>(TXT_LAB.length);
        fileTxtMap.put(TXT_LAB[0],ResManager.loadKDString("总共处理档案人数：", "AttConfirmOpResultPlugin_0","wtc-wtam-formplugin"));
        fileTxtMap.put(TXT_LAB[1],ResManager.loadKDString("执行档案人数：", "AttConfirmOpResultPlugin_1","wtc-wtam-formplugin"));
        fileTxtMap.put(TXT_LAB[2],ResManager.loadKDString("成功人数：", "AttConfirmOpResultPlugin_2","wtc-wtam-formplugin"));
        fileTxtMap.put(TXT_LAB[3],ResManager.loadKDString("部分成功人数：", "AttConfirmOpResultPlugin_3","wtc-wtam-formplugin"));
        fileTxtMap.put(TXT_LAB[4],ResManager.loadKDString("失败人数：", "AttConfirmOpResultPlugin_4","wtc-wtam-formplugin"));
        fileTxtMap.put(TXT_LAB[5],ResManager.loadKDString("未执行档案人数：", "AttConfirmOpResultPlugin_5","wtc-wtam-formplugin"));
        sourceTxtMap.put("1",fileTxtMap);
        Map<String,String> confirmTxtMap = new HashMap<>(TXT_LAB.length);
        confirmTxtMap.put(TXT_LAB[0],ResManager.loadKDString("总共处理考勤确认记录条数：", "AttConfirmOpResultPlugin_6","wtc-wtam-formplugin"));
        confirmTxtMap.put(TXT_LAB[1],ResManager.loadKDString("执行考勤确认记录条数：", "AttConfirmOpResultPlugin_7","wtc-wtam-formplugin"));
        confirmTxtMap.put(TXT_LAB[2],ResManager.loadKDString("成功条数：", "AttConfirmOpResultPlugin_8","wtc-wtam-formplugin"));
        confirmTxtMap.put(TXT_LAB[3],ResManager.loadKDString("部分成功条数：", "AttConfirmOpResultPlugin_9","wtc-wtam-formplugin"));
        confirmTxtMap.put(TXT_LAB[4],ResManager.loadKDString("失败条数：", "AttConfirmOpResultPlugin_10","wtc-wtam-formplugin"));
        confirmTxtMap.put(TXT_LAB[5],ResManager.loadKDString("未执行考勤确认记录条数：", "AttConfirmOpResultPlugin_11","wtc-wtam-formplugin"));
        sourceTxtMap.put("2",confirmTxtMap);
        return sourceTxtMap;
    }

    private void setLabText(String labStr,String labText) {
		Label unitLab = this.getView().getControl(labStr);
		// Keys with no matching control on the form are skipped silently, without an error.
		if(unitLab != null) {
			unitLab.setText(labText);
		}
	}
}
