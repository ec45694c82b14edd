/*
 * Hooks business-trip bill import into the HR import framework, from start page through save.
 * afterLoadStartPage stores the view's permission app id, and the list's bill form id when there
 * is one, as JSON ext params. afterParseBillData and beforeValidate match each bill to an
 * attendance file by person number and an entry date. A custom validator that runs after the
 * built-in ones fills three shared maps keyed by attendance file number and checks each bill and
 * its entries. beforeCallOperation then reads those same maps to set the file, effective file and
 * employee on each entity, so it depends on validation having filled them first.
 */
package kd.wtc.wtam.formplugin.web.busitripbill;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.AfterParseBillDataEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.wtc.wtam.business.busitrip.BusiTripBillImportService;
import kd.wtc.wtam.business.busitrip.BusiTripBillKDStringHelper;
import kd.wtc.wtam.business.busitripmobile.BusiTripBillUtil;
import kd.wtc.wtbs.business.attfile.AbstractMatchAttFileService;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.BillImportExportService;
import kd.wtc.wtbs.business.bill.BillImportMatchAttFileService;
import kd.wtc.wtbs.business.bill.BillUnifyKDStringHelper;
import kd.wtc.wtbs.business.bill.BillUnifyService;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.util.ObjectUtils;

/**
 * <p>出差申请单数据导入插件</p>
 */
public class BusiTripBillHRImportPlugin extends HRDataBaseList implements HRImportPlugin {
    /**
     * The three maps are keyed by attendance file number and filled by initBillImportDataByHRImp
     * inside the validator. checkBill and beforeCallOperation read them later. This map supplies
     * the value written to attfilebasef7, the next one supplies employee, and the third supplies
     * attfile.
     */
    private Map<String, DynamicObject> numberAndTop1 = new NullableConcurrentHashMap<>(16);
    private Map<String, DynamicObject> numberAndEmployeeDy = new NullableConcurrentHashMap<>(16);
    private Map<String, DynamicObject> numberAndAttFileBoDy = new NullableConcurrentHashMap<>(16);

    private Long employeeId = null;

    /**
     * Caches the result after the first non-null lookup. A null result is not cached, so the next
     * call queries again.
     */
    private Long getEmployeeId() {
        if (employeeId == null) {
            employeeId = BillUnifyService.getEmployeeBoId();
        }
        return employeeId;
    }

    @Override
    public void afterLoadStartPage(AfterLoadStartPageEventArgs args) {
        HRImportPlugin.super.afterLoadStartPage(args);
        // If the page id resolves to no view in the current session, the ext params are left
        // untouched.
        IFormView view = SessionManager.getCurrent().getView(args.getPageId());
        if (view != null) {
            Map<String, String> map = new HashMap<>(16);
            map.put("checkRightAppId", view.getFormShowParameter().getCheckRightAppId());
            // formId is added only when the start page was opened with a list show parameter, so
            // it can be absent from the map.
            if (view.getFormShowParameter() instanceof ListShowParameter) {
                map.put("formId", ((ListShowParameter) view.getFormShowParameter()).getBillFormId());
            }
            args.setExtParams(SerializationUtils.toJsonString(map));
        }
    }

    @Override
    public void afterParseBillData(AfterParseBillDataEventArgs args) {
        // After default parsing, attendance files are matched on entryentity rows by personnumber
        // and a date column. The column is startdate when useStartDateCheckBill is true and
        // enddate otherwise, and the result goes into attfilebasef7.
        HRImportPlugin.super.afterParseBillData(args);
        //根据人员工号、日期匹配档案
        AbstractMatchAttFileService.buildBillData(args, "entryentity", "personnumber",
                "attfilebasef7", AbstractMatchAttFileService.useStartDateCheckBill() ? "startdate" : "enddate");
    }

    /**
     * 校验前，给档案f7赋值导入数据档案编号
     */
    @Override
    public void beforeValidate(BeforeValidateEventArgs args) {
        HRImportPlugin.super.beforeValidate(args);
        // For example, dateKey is "entryentity.startdate" when start-date checking is on and
        // "entryentity.enddate" when it is off.
        String dateKey = "entryentity" + "." + (AbstractMatchAttFileService.useStartDateCheckBill() ? "startdate" : "enddate");
        // No import log is passed at this stage, so only file numbers are set. The validator
        // repeats this call with the real log.
        new BillImportMatchAttFileService("personnumber", dateKey, "attfilebasef7", BillTypeEnum.EVECTIONBILL.getBillName()).setSourceDataAttFileNum(args.getBillDatas(), null);
    }

    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        HRImportPlugin.super.beforeInitValidator(args);
        // 自定义校验器，批量校验导入数据
        args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR, new AbstractValidateHandler() {
            @Override
            public ValidatorOrderEnum setValidatorRole() {
                // Running AFTER the standard validators lets getImportErrorRowNumber see the rows
                // they already rejected.
                return ValidatorOrderEnum.AFTER;

            }

            @Override
            public void validate(final List<ImportBillData> list, final ImportLog importLog) {
                if (WTCCollections.isNotEmpty(list)) {
                    // Reads back the JSON written in afterLoadStartPage. checkRightAppId scopes
                    // the data loaded by initBillImportDataByHRImp.
                    Map<String, String> map = SerializationUtils.fromJsonString(args.getExtParams(), Map.class);
                    String checkRightAppId = map.get("checkRightAppId");

                    // 填充档案数据
                    String dateKey = "entryentity" + "." + (AbstractMatchAttFileService.useStartDateCheckBill() ? "startdate" : "enddate");
                    BillImportMatchAttFileService billImportMatchAttFileService = new BillImportMatchAttFileService("personnumber",
                            dateKey, "attfilebasef7", BillTypeEnum.EVECTIONBILL.getBillName());
                    billImportMatchAttFileService.setSourceDataAttFileNum(list, importLog);

                    //初始化单据导入数据
                    new BillCommonService().initBillImportDataByHRImp(checkRightAppId, "wtam_busitripbill",
                            list, numberAndTop1, numberAndEmployeeDy, numberAndAttFileBoDy);
                    //校验导入数据
                    BusiTripBillImportService busiTripBillImportService = new BusiTripBillImportService();
                    // Rows already reported by earlier validators are skipped below, so a row does
                    // not collect a second set of messages.
                    Set<Integer> errorRowNumber = BillImportExportService.getImportErrorRowNumber(importLog);

                    for (ImportBillData importBillData : list) {
                        //只处理出差单主实体的数据
                        if (!"wtam_busitripbill".equals(importBillData.getMainEntityId())) {
                            continue;
                        }
                        // A bill with no resolvable entry date is skipped without any message.
                        if (WTCCollections.isEmpty(billImportMatchAttFileService.getEntryDate(importBillData))) {//没有取到日期，跳过
                            continue;
                        }
                        JSONObject billData = importBillData.getData().getJSONObject("wtam_busitripbill");
                        // $excelIndex holds the bill's sheet row number. It is compared with the
                        // row numbers already in error.
                        Integer rowNumber = billData.getInteger("$excelIndex");
                        if (errorRowNumber.contains(rowNumber)) {
                            continue;
                        }
                        // 校验出差单
                        String errorMsg = checkBill(billData);
                        // A bill-level error ends checking for that bill, so its entries are not
                        // validated.
                        if (WTCStringUtils.isNotEmpty(errorMsg)) {
                            importLog.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(), importBillData.getEndIndex(), errorMsg);
                            continue;
                        }
                        // When the entryentity key is absent, no entry check runs and no error is
                        // written. Only a present but null or empty array is reported.
                        if (billData.containsKey("entryentity")) {
                            JSONArray entryColl = billData.getJSONArray("entryentity");
                            if (entryColl == null || entryColl.isEmpty()) {
                                importLog.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(), importBillData.getEndIndex(), BusiTripBillKDStringHelper.entryMust());
                            } else {
                                //单条出差单的明细不能超过100条
                                if (entryColl.size() > 100) {
                                    // The check is strictly greater than, so 100 entries pass and
                                    // 101 are rejected as a whole, without checking individual
                                    // entries.
                                    importLog.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(), importBillData.getEndIndex(), BusiTripBillKDStringHelper.maxEntry());
                                    continue;
                                }
                                // Every entry is checked, and each failing entry writes its own
                                // message against the bill's whole row range.
                                for (Object entry : entryColl) {
                                    // 校验单据明细
                                    errorMsg = busiTripBillImportService.checkEntryByHRImp((JSONObject) entry);
                                    if (WTCStringUtils.isNotEmpty(errorMsg)) {
                                        importLog.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(), importBillData.getEndIndex(), errorMsg);
                                    }
                                }
                            }


                        }

                    }
                }
            }

        });
    }


    @Override
    public void beforeCallOperation(BeforeCallOperationEventArgs args) {
        HRImportPlugin.super.beforeCallOperation(args);
        // Each entity is filled from the maps through the single-entity overload below.
        for (Object dataEntity : args.getDynamicObjects()) {
            beforeCallOperation((DynamicObject) dataEntity);
        }
    }

    /**
     * Returns the first error found, or null when the bill passes. When personnumber is present,
     * the message names the person; otherwise a generic attendance-file message is used.
     */
    private String checkBill(JSONObject billData) {
        JSONObject attFileF7 = billData.getJSONObject("attfilebasef7");
        boolean hasPersonNum = null != billData.get("personnumber");
        if (attFileF7 == null) {
            if (hasPersonNum) {
                return BillUnifyKDStringHelper.attErrorByPersonNum(billData.getString("personnumber"));
            } else {
                return BusiTripBillKDStringHelper.attFileNotEmpty();
            }
        }
        String number = attFileF7.getString("number");
        // An F7 object whose number is empty is treated the same as a missing file.
        if (WTCStringUtils.isEmpty(number)) {
            return BusiTripBillKDStringHelper.attFileNotEmpty();
        }
        // All three lookups use the same file number. If any of them is missing, the file data is
        // incomplete and the bill is rejected.
        DynamicObject curAttFileDy = numberAndAttFileBoDy.get(number);
        DynamicObject effAttFileDy = numberAndTop1.get(number);
        DynamicObject employee = numberAndEmployeeDy.get(number);
        if (ObjectUtils.anyNull(curAttFileDy, effAttFileDy, employee)) {
            if (hasPersonNum) {
                return BillUnifyKDStringHelper.personNumForAttError(BillTypeEnum.EVECTIONBILL.getBillName());
            } else {
                return BusiTripBillKDStringHelper.emptyAttFile();
            }
        }
        //档案校验
        String attFileError = BillCommonService.getInstance().judgeAttFile(curAttFileDy, BillTypeEnum.EVECTIONBILL.getBillName());
        // The file's own validity is checked before its organization. The first non-empty message
        // is returned.
        if (HRStringUtils.isNotEmpty(attFileError)) {
            return attFileError;
        }
        //档案所属组织校验
        String attFileByOrgErr = BillCommonService.getInstance().checkAttFileByOrg(curAttFileDy, billData.getJSONObject("org"), BillTypeEnum.EVECTIONBILL);
        // Checks the current file against the org object taken from the bill JSON, using the
        // business-trip bill type.
        if (HRStringUtils.isNotEmpty(attFileByOrgErr)) {
            return attFileByOrgErr;
        }
        return null;
    }

    /**
     * Returns early when no file is set. Otherwise a number absent from the maps makes all three
     * fields below null.
     */
    public void beforeCallOperation(DynamicObject dataEntity) {
        DynamicObject attFileF7 = dataEntity.getDynamicObject("attfilebasef7");
        if (attFileF7 == null) {
            return;
        }
        String number = attFileF7.getString("number");
        DynamicObject curAttFileDy = numberAndAttFileBoDy.get(number);
        DynamicObject effAttFileDy = numberAndTop1.get(number);
        DynamicObject employeeDy = numberAndEmployeeDy.get(number);
        // attfilebasef7 is replaced by the effective file from numberAndTop1, while attfile
        // receives the file from numberAndAttFileBoDy.
        dataEntity.set("attfilebasef7", effAttFileDy);
        dataEntity.set("attfile", curAttFileDy);
        dataEntity.set("employee", employeeDy);
        DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("entryentity");
        // The two labels are fetched once and reused for every entry's start and end strings.
        String upStr = BusiTripBillKDStringHelper.dayUp();
        String downStr = BusiTripBillKDStringHelper.dayDown();
        for (DynamicObject entry : entryColl) {
            // Copies the imported tripresontex text into tripreason.
            entry.set("tripreason", entry.getString("tripresontex"));
            // Builds the start display string from startmethod and startdate using the two labels.
            // The end string below is built the same way from endmethod and enddate.
            String startMethodStr = BusiTripBillUtil.getDateMethodStr(entry, "startmethod", "startdate", upStr, downStr);
            entry.set("startdatestr", startMethodStr);
            String endMethodStr = BusiTripBillUtil.getDateMethodStr(entry, "endmethod", "enddate", upStr, downStr);
            entry.set("enddatestr", endMethodStr);
            // Every imported entry gets enclosuremode 0.
            entry.set("enclosuremode", 0);
        }


    }
}
