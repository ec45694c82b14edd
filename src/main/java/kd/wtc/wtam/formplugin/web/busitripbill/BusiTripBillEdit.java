/*
 * Drives the edit page of a business trip application bill. It sets the window caption on open and
 * lays out the collapsible panels after data binding. It keeps the trip entry rows in step with
 * the header's employee and attendance file, and renders the rich-text policy content for the trip
 * types in use. Trip rows are never edited inline: the "newentry" toolbar item and the "editentry"
 * operation both open the modal "wtam_busitripinfo" form, and its returned row comes back through
 * closedCallBack under action "newentry". The page cache key "ishand" links setEntryStartEndDate
 * to beforeClosed. The view return data carries the operate key from beforeDoOperation to
 * beforeDeleteRow, so the "editentry" flow depends on that call order.
 */
package kd.wtc.wtam.formplugin.web.busitripbill;

import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.wtc.wtam.business.busitrip.BusiTripBillKDStringHelper;
import kd.wtc.wtam.business.busitrip.BusiTripBillService;
import kd.wtc.wtam.business.busitrip.TripBillStyleService;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.BillOpenApiService;
import kd.wtc.wtbs.business.web.applybill.service.BillEntityCheckService;
import kd.wtc.wtbs.business.web.applybill.service.BustripEntityCheckService;
import kd.wtc.wtbs.business.web.applybill.service.TpApplyService;
import kd.wtc.wtbs.common.enums.ApplyBillCheckEnum;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;
import kd.wtc.wtbs.common.model.BillResponse;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillEntityCheckContext;
import kd.wtc.wtbs.common.util.SystemParamQueryUtil;
import kd.wtc.wtbs.common.util.Tuple;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtbs.formplugin.web.WTCBaseBillCommon;

/**
 * 出差申请单
 */
public class BusiTripBillEdit extends HRDataBaseEdit implements BeforeF7SelectListener {
    protected static final Log LOG = LogFactory.getLog(BusiTripBillEdit.class);
    /**
     * Page cache key set to "1" by setEntryStartEndDate once it has written entry display strings,
     * and read by beforeClosed to clear the change flags those writes left behind.
     */
    protected static final String KEY_ISHAND = "ishand";

    @Override
    public void preOpenForm(PreOpenFormEventArgs ee) {
        // Only bill pages opened with a primary key, meaning existing bills, get a custom caption.
        // The four known form ids each pick a base caption, and any other form id returns early,
        // keeping the default caption.
        super.preOpenForm(ee);
        FormShowParameter formShowParameter = ee.getFormShowParameter();
        if (formShowParameter instanceof BillShowParameter){
            Object pkId = ((BillShowParameter) formShowParameter).getPkId();
            if(null != pkId){
                String formId = formShowParameter.getFormId();
                String caption;
                if (HRStringUtils.equals("wtam_busitripbill",formId)){
                    caption = BusiTripBillKDStringHelper.forOther();
                } else if (HRStringUtils.equals("wtam_busibillchange",formId)) {
                    caption = BusiTripBillKDStringHelper.forOtherChange();
                } else if (HRStringUtils.equals("wtam_busitripselfbill",formId)) {
                    caption = BusiTripBillKDStringHelper.self();
                }else if (HRStringUtils.equals("wtam_busiselfbillchange",formId)){
                    caption = BusiTripBillKDStringHelper.selfChange();
                }else {
                    return;
                }
                // The record is always read from "wtam_busitripbill", whichever of the four form
                // ids opened the page. When it has an attendance file, that file's name is
                // appended, giving for example "caption-name".
                HRBaseServiceHelper helper = new HRBaseServiceHelper("wtam_busitripbill");
                DynamicObject dy = helper.queryOne(pkId);
                DynamicObject attFile = dy.getDynamicObject("attfile");
                if (attFile != null){
                    caption = caption +"-"+attFile.getLocaleString("name");
                }
                formShowParameter.setCaption(caption);
            }
        }

    }

    /**
     * 添加违规提示默认信息不展示
     */
    private void loadFlexDefault() {
        //从表行信息为空清空
        Label labSumstr = this.getView().getControl("sumstr");
        // Always resets the record-count text and hides its panel; the callers that have rows
        // repopulate it afterwards through setSumStr.
        labSumstr.setText("");
        this.getView().setVisible(Boolean.FALSE, "sumflex");
        //初始化隐藏
        setVisibleRich();

        // The layout depends on whether the page opened as new. Existing bills expand the
        // attachment panel only when attachments are present. New bills collapse both the
        // attachment and policy panels and show the missing-attachment placeholder.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        //判断是否为新增单据
        if (OperationStatus.ADDNEW != status) {
            Container flexBPanel = this.getView().getControl("busitripsysflex");
            flexBPanel.setCollapse(true);
            AttachmentPanel attachmentpanel = this.getView().getControl("attachmentpanel");
            List<Map<String, Object>> attachmentData = attachmentpanel.getAttachmentData();
            Container flexPanel = this.getView().getControl("attflex");
            // With no attachment data, the "attlackflex" placeholder is shown instead and the
            // attachment panel stays collapsed.
            if (CollectionUtils.isEmpty(attachmentData)) {
                this.getView().setVisible(Boolean.TRUE, "attlackflex");
                flexPanel.setCollapse(true);
            } else {
                flexPanel.setCollapse(false);
                this.getView().setVisible(Boolean.TRUE, "attachmentpanel");
                this.getView().setVisible(Boolean.FALSE, "attlackflex");
            }
        } else {
            Container flexPanel = this.getView().getControl("attflex");
            flexPanel.setCollapse(true);
            Container flexBPanel = this.getView().getControl("busitripsysflex");
            flexBPanel.setCollapse(true);
            this.getView().setVisible(Boolean.FALSE, "sumflex");
            this.getView().setVisible(Boolean.TRUE, "attlackflex");
        }
        // "pagepanel" is hidden in every status.
        this.getView().setVisible(Boolean.FALSE, "pagepanel");
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);

        // Entry rows passed in through custom params are filled first, so the layout, policy,
        // date-string and count steps below all see those rows.
        BillOpenApiService.getInstance().fillBillEntryFromCustomParams(this.getView(), BillTypeEnum.EVECTIONBILL);

        BillShowParameter formShowParameter = (BillShowParameter) getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String gptSource = (String) customParams.get("sourceKey");
        if ("HRAIC".equals(gptSource)) {//HRAIC 代表 gpt 请求来源
            BusiTripCommonService.initGptData(customParams, getView());
        }

        // Order matters here. loadFlexDefault hides every rich editor and collapses the panels
        // before setBusiTripSys may show the policy editor. setAttachMustInput runs later so it
        // can re-expand the attachment panel that loadFlexDefault collapsed.
        loadFlexDefault();
        setBusiTripSys();
        setEntryStartEndDate();
        //从表行信息不为空设置记录条数
        BusiTripBillService.getInstance().setSumStr(getView(), getModel());
        setAttachMustInput();

        BillOperationStatus billStatus = formShowParameter.getBillStatus();
        // Existing bills show the employee info panel. New bills start with it hidden, and
        // checkAttfile then sets it from the check result, but only when an attendance file is
        // already set.
        handleChangeAttFile(!BillOperationStatus.ADDNEW.equals(billStatus));
        if (BillOperationStatus.ADDNEW.equals(billStatus)) {
            checkAttfile();
        }

        // 开始时间和结束时间必填
        FieldEdit startDateStr = this.getView().getControl("startdatestr");
        // Both entry date display fields are made mandatory on every bind, whatever the bill
        // status.
        startDateStr.setMustInput(true);
        FieldEdit endDateStr = this.getView().getControl("enddatestr");
        endDateStr.setMustInput(true);
    }

    /**
     * 关闭前，将代码赋值的分录日期显示字段恢复为未修改状态
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Runs only when the entry display fields were filled by setEntryStartEndDate.
        String ishand = getView().getPageCache().get(KEY_ISHAND);
        if(HRStringUtils.equals("1", ishand)){
            List<String> propEntry = Lists.newArrayList("startdatestr","enddatestr","strapplytime");
            // For every row, the biz-changed flag of the three display properties is cleared, so
            // values assigned by code do not make the bill look modified when it closes.
            // Properties missing from a row's type are skipped.
            DynamicObjectCollection entrys = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            for (DynamicObject dy : entrys) {
                IDataEntityType eachDataEntityType = dy.getDataEntityType();
                DataEntityState dataEntityState1 = dy.getDataEntityState();
                DataEntityPropertyCollection properties = eachDataEntityType.getProperties();
                for (String prop : propEntry) {
                    IDataEntityProperty iDataEntityProperty = properties.get(prop);
                    if (iDataEntityProperty != null){
                        dataEntityState1.setBizChanged(iDataEntityProperty.getOrdinal(), false);
                    }
                }
            }
        }
    }

    /**
     * 设置分录开始、结束日期的显示文本
     */
    private void setEntryStartEndDate() {
        IDataModel model = this.getModel();
        DynamicObjectCollection entrys = model.getDataEntity(true).getDynamicObjectCollection("entryentity");
        // The display values are written between beginInit and endInit, so they go in as
        // initialization writes. updateView then repaints the entry grid with them.
        model.beginInit();
        int index = 0;
        for (DynamicObject entry : entrys) {
            String endMethod = entry.getString("endmethod");
            String startMethod = entry.getString("startmethod");
            // A row missing either date, or one for which the service returns a null tuple, keeps
            // its current display strings.
            if (entry.get("startdate") != null && entry.get("enddate") != null) {
                Tuple<String, String> startEndDateDisplayStrTuple = BusiTripBillService.getInstance().getEntryStartEndDateDisplayStr(entry.getDate("startdate"), entry.getDate("enddate"), startMethod, endMethod);
                if (null != startEndDateDisplayStrTuple) {
                    model.setValue("startdatestr", startEndDateDisplayStrTuple.getKey(), index);
                    model.setValue("enddatestr", startEndDateDisplayStrTuple.getValue(), index);
                }
            }
            // index advances for every row, including skipped ones, so it always matches the row
            // position passed to setValue.
            index++;
        }
        model.endInit();
        this.getView().updateView("entryentity");
        // The flag is set whenever at least one row exists, even if no row received a display
        // string.
        if (index > 0){
            // 标识分录显示字段由代码赋值
            getView().getPageCache().put(KEY_ISHAND,"1");
        }
    }

    private String getAuthAppIdForFormPlugin() {
        // Resolves the app id used for permission checks from the current view; both the
        // attendance-file check and the policy lookup use it.
        return BillCommonService.getInstance().getAuthAppIdForFormPlugin(getView());
    }

    /**
     * 校验申请单基础资料附件
     */
    private void checkAttfile() {
        // An id of 0 means no attendance file is chosen. In that case nothing is checked and the
        // panel visibility is left as it was.
        long attFileBoId = getModel().getDataEntity().getLong("attfile.id");
        if (attFileBoId != 0) {
            BillResponse billResponse = checkAttFile(attFileBoId, getAuthAppIdForFormPlugin());
            if (!billResponse.isSuccess()) {
                // 校验不通过时提示并恢复默认头像
                getView().showTipNotification(billResponse.getMessage().get(0));
                Image imahead = this.getControl("imahead");
                imahead.setUrl("/images/pc/emotion/default_person_82_82.png");
            }
            // Panel visibility follows the check result. A pass shows the employee panels and a
            // failure shows "flexpanelap13", subject to handleChangeAttFile's own guards.
            handleChangeAttFile(billResponse.isSuccess());
        }
    }

    /**
     * 校验基础资料
     *
     * @param attFileBoId
     * @param appId
     * @return
     */
    private BillResponse checkAttFile(Long attFileBoId, String appId) {
        // The page number falls back to the bill entity number only when there is no view.
        String page = "wtam_busitripbill";
        if(getView() != null){
            page = getView().getEntityId();
        }
        DynamicObject billDy = this.getModel().getDataEntity();
        // Builds a "save" context for this single bill, pointing at row 0 of "entryentity". The
        // bustrip check service created for the file id then runs only its attendance-file check.
        UnifyBillApplyAttr applyAttr = new UnifyBillApplyAttr(appId, page);
        applyAttr.setEntityNumber(this.getView().getEntityId());
        applyAttr.setOpKey("save");
        applyAttr.setBillDys(WTCCollections.modifiableList(new DynamicObject[]{billDy}));
        applyAttr.setBillEntityCheckContext(new UnifyBillEntityCheckContext(billDy, null, 0, "entryentity"));
        BillEntityCheckService billCommonCheckHelper = BustripEntityCheckService.createService(attFileBoId, ApplyBillCheckEnum.BUSTRIP, null, false, applyAttr);
        return billCommonCheckHelper.checkAttfile();
    }

    /**
     * 处理申请单基础资料附件字段，控制员工信息面板是否可见
     *
     * @param isVisible
     */
    private void handleChangeAttFile(boolean isVisible) {
        // Change bills ("ischange" true) never toggle these panels.
        if (getModel().getDataEntity().getBoolean("ischange")) {
            return;
        }
        // Applies only when "applytyperadio" is "1" or "2". With "0" (the value beforeF7Select
        // treats as applying for oneself) the panels are left untouched.
        if (StringUtils.equalsAny(this.getModel().getDataEntity().getString("applytyperadio"), "1", "2")) {
            // The two groups are exclusive. For example, isVisible=true shows "flexpanelap12" and
            // "personsum" and hides "flexpanelap13"; false does the reverse.
            this.getView().setVisible(isVisible, "flexpanelap12", "personsum");
            this.getView().setVisible(!isVisible, "flexpanelap13");
        }
    }

    /**
     * 隐藏所有富文本控件
     */
    private void setVisibleRich() {
        // Hides the ten editors "richtexteditorap" and "richtexteditorap1" through
        // "richtexteditorap9"; only the first key has no numeric suffix.
        for (int i = 0; i < 10; i++) {
            this.getView().setVisible(Boolean.FALSE, i == 0 ? "richtexteditorap" : "richtexteditorap" + i);
        }
    }

    /**
     * 判断是否选择为取消
     *
     * @param args
     * @return
     */
    private boolean isCancel(PropertyChangedArgs args) {
        // Only the first change item is compared.
        ChangeData[] changeSet = args.getChangeSet();
        if (changeSet != null && changeSet.length > 0) {
            Object oldValue = changeSet[0].getOldValue();
            Object newValue = changeSet[0].getNewValue();
            // Returns true only when both old and new values are set and share a nonzero "boid".
            // For example, reselecting the same file (old boid 5, new boid 5) returns true. A
            // first selection (old null), a cleared field (new null) or a different file all
            // return false.
            if (oldValue != null && newValue != null) {
                long oldBoId = ((DynamicObject) oldValue).getLong("boid");
                long newBoId = ((DynamicObject) newValue).getLong("boid");
                if (oldBoId != 0 && oldBoId == newBoId) {
                    return true;
                }
            }
        }
        return false;
    }

    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        /* 根据属性名称进行条件判断  */
        switch (name) {
            case "attfilebasef7":
                // If the selection really changed, there is no break, so control falls through
                // into the "employee" case and the rows are cleared.
                if (isCancel(args)) {
                    // 选择的档案未变化时，不调后续方法
                    break;
                }
            case "employee":
                //选择人员后清空
                getModel().deleteEntryData("entryentity");
                setBusiTripSys();
                //从表行信息为空清空
                Label labSumstr = this.getView().getControl("sumstr");
                labSumstr.setText("");
                this.getView().setVisible(Boolean.FALSE, "sumflex");
                break;
            case "busitriptype"://出差类型
                setBusiTripSys();
                break;
            case "attfile"://基础资料字段
                // Re-runs the attendance-file check, which also drives the employee panel
                // visibility.
                checkAttfile();
                break;
            case "treatmethodgroup":
                // The count text is refreshed only when the bill is not in the single display
                // style.
                boolean b = TripBillStyleService.singleStyle(this.getModel().getDataEntity());
                if (!b) {
                    BusiTripBillService.getInstance().setSumStr(getView(), getModel());
                }
                break;
            default:
                break;
        }
    }

    /**
     * 根据出差类型加载制度信息
     */
    protected void setBusiTripSys() {
        DynamicObjectCollection entrys = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        DynamicObject attfile = this.getView().getModel().getDataEntity().getDynamicObject("attfile");
        Container flexPanel = this.getView().getControl("busitripsysflex");
        //从表出差信息为空 || 基础资料为空 ，页面展示缺少违规提示信息加载
        if (CollectionUtils.isEmpty(entrys) || Objects.isNull(attfile)) {
            setVisibleRich();
            this.getView().setVisible(Boolean.TRUE, "lackpageflex");
            flexPanel.setCollapse(true);
            return;
        }
        //不为空则显示违规提示信息页面
        Set<DynamicObject> tpTypeList = new HashSet<>(16);
        // A system parameter chooses between policies for every row's trip type and only the last
        // row's trip type.
        if (systemDesc()) {
            //所有的分录上出差类型
            tpTypeList.addAll(entrys.stream().map(et -> et.getDynamicObject("busitriptype")).collect(Collectors.toList()));
        } else {
            //最后一条数据的出差类型
            tpTypeList.add(entrys.get(entrys.size() - 1).getDynamicObject("busitriptype"));
        }
        // index counts the sections appended so far. A dashed separator precedes every section
        // except the first.
        int index = 1;
        UnifyBillApplyAttr applyAttr = new UnifyBillApplyAttr(getAuthAppIdForFormPlugin(), this.getView().getEntityId());
        applyAttr.setEntityNumber(this.getView().getEntityId());
        applyAttr.setOpKey("save");
        applyAttr.setBillDys(WTCCollections.modifiableList(new DynamicObject[]{this.getModel().getDataEntity(true)}));
        //查询出差类型和考勤制度
        Map<Long, Long> typeRegulation = TpApplyService.getTypeRegulation((Long) attfile.getPkValue(),applyAttr);
        //查询考勤制度内容
        Map<Long, String> regulationInfo = getRegulationInfo(typeRegulation);
        // An empty mapping means no policy applies, and the missing-policy page is shown.
        if (!CollectionUtils.isEmpty(typeRegulation)) {
            StringBuilder builder = new StringBuilder();
            // The missing-policy page is shown first and hidden only once some trip type yields
            // non-empty content. If none does, the editor below is still shown, but with empty
            // text.
            this.getView().setVisible(Boolean.TRUE, "lackpageflex");
            setVisibleRich();
            for (DynamicObject tpType : tpTypeList) {
                // Rows without a trip type contribute a null, which is skipped.
                if (tpType == null) {
                    continue;
                }
                //考勤制度
                Long regulationId = typeRegulation.get(tpType.getLong("id"));
                // A missing or 0 policy id counts as no policy for that type.
                if (regulationId != null && regulationId != 0L) {
                    String content = regulationInfo.get(regulationId);
                    if (HRStringUtils.isNotEmpty(content)) {
                        flexPanel.setCollapse(false);
                        //有制度内容则隐藏缺少页面
                        this.getView().setVisible(Boolean.FALSE, "lackpageflex");
                        if (index != 1) {
                            builder.append("<hr style=\"border-style: dashed;\">");
                        }
                        builder.append("<b style=\"line-height:40px;font-size:14px;color:#212121\">");
                        builder.append(tpType.getLocaleString("name").getLocaleValue());
                        builder.append(":</b>");
                        // Only bare "<p>" tags are restyled; tags that already carry attributes do
                        // not match this literal. With two types A and B the result is
                        // "<b>A:</b>contentA<hr…><b>B:</b>contentB".
                        content = content.replace("<p>", "<p style=\"line-height:20px;font-size:12px;color:#666666\">");
                        builder.append(content);
                        index++;
                    }
                }
            }
            this.getView().setVisible(Boolean.TRUE, "richtexteditorap");
            RichTextEditor richTextEditor = this.getView().getControl("richtexteditorap");
            richTextEditor.setText(builder.toString());
        } else {
            //为空则展示缺少页面
            this.getView().setVisible(Boolean.TRUE, "lackpageflex");
            setVisibleRich();
        }
    }

    private Map<Long, String> getRegulationInfo(Map<Long, Long> typeRegulation) {
        // Collects the policy ids (the map values). Several trip types may share one policy id, so
        // the list can hold duplicates.
        List<Long> idList = Lists.newArrayListWithExpectedSize(typeRegulation.size());
        Set<Map.Entry<Long, Long>> entries = typeRegulation.entrySet();
        Iterator<Map.Entry<Long, Long>> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, Long> next = iterator.next();
            Long value = next.getValue();
            idList.add(value);
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wtbd_attpolicy");
        DynamicObject[] query = serviceHelper.query("id,content", new QFilter[]{new QFilter("id", "in", idList)});
        // The result maps policy id to content. If a query returned the same id twice, the later
        // record's content wins.
        Map<Long, String> regulationInfo = Arrays.stream(query).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("content"), (v1, v2) -> v2));
        return regulationInfo;
    }

    /**
     * 获取系统参数综合展示平铺
     *
     * @return
     */
    public static boolean systemDesc() {
        // True when the bill system parameter "systemdes" equals "1", ignoring case;
        // setBusiTripSys then covers every row's trip type.
        return HRStringUtils.equalsIgnoreCase(SystemParamQueryUtil.getBillSystemParam().getSystemdes(), "1");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // 校验考勤档案是否存在
        if (!WTCBaseBillCommon.verifyAttFileExist(args, getView())){
            return;
        }
        switch (operateKey) {
            case "save":
            case "submit":
            case "submiteffect":
                // Save and submit variants are cancelled when there are no rows. The model ids for
                // "entryentity" are set in either case.
                checkDataIsLegal(args);
                BillCommonService.getInstance().setModelId(getModel().getDataEntity(true),true,"entryentity");
                break;
            case "editentry":
                //出差存储校验
                if (BusiTripBillService.getInstance().checkEntryStorage(getView(), getModel())) {
                    args.setCancel(true);
                    return;
                }
                // The operate key is stored as view return data so that beforeDeleteRow can tell
                // an edit request apart from a real delete.
                getView().setReturnData(operateKey);
                break;
            default:
                break;
        }
    }

    public void checkDataIsLegal(BeforeDoOperationEventArgs args) {
        // Cancels the operation with a tip when the bill has no trip rows.
        DynamicObjectCollection entrys = this.getView().getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(entrys)) {
            getView().showTipNotification(BusiTripBillKDStringHelper.entryMust());
            args.setCancel(true);
        }
    }

    public void beforeDeleteRow(BeforeDeleteRowEventArgs eventArgs) {
        String name = eventArgs.getEntryProp().getName();
        String returnData = (String) getView().getReturnData();
        DynamicObjectCollection entitys = this.getView().getModel().getEntryEntity("entryentity");
        // The selected rows are read up front; the remaining-row count below is the current size
        // minus the selection size.
        int[] selectRows = ((EntryGrid) this.getControl("entryentity")).getSelectRows();
        if ("entryentity".equals(name)) {
            // Set by beforeDoOperation for "editentry", so this delete event opens the edit form
            // instead of removing a row.
            if ("editentry".equals(returnData)) {
                skipToEditTrip(eventArgs, entitys);
            } else {
                // If the delete would leave no rows, the count text is cleared. For example, 3
                // rows with 3 selected leaves 0.
                if (CollectionUtils.isEmpty(entitys) || entitys.size() - selectRows.length < 1 ) {
                    //从表行信息为空清空
                    Label labSumstr = this.getView().getControl("sumstr");
                    labSumstr.setText("");
                    this.getView().setVisible(Boolean.FALSE, "sumflex");
                }
                //出差信息不允许全部删除
                if (!CollectionUtils.isEmpty(entitys) && entitys.size() - selectRows.length < 1) {
                    eventArgs.setCancel(true);
                    getView().showTipNotification(BusiTripBillKDStringHelper.entryMust());//至少保留一条出差信息，单据不允许全部删除
                }
            }
        }
    }

    public void afterDeleteRow(AfterDeleteRowEventArgs env) {
        // After a real delete, the layout is reset first, then the count text, the policy
        // content and the attachment panel are rebuilt from the remaining rows.
        loadFlexDefault();
        //从表行信息不为空设置记录条数
        BusiTripBillService.getInstance().setSumStr(getView(), this.getModel());
        setBusiTripSys();
        setAttachMustInput();
    }

    /**
     * 编辑出差明细
     *
     * @param eventArgs
     * @param entitys
     */
    private void skipToEditTrip(BeforeDeleteRowEventArgs eventArgs, DynamicObjectCollection entitys) {
        // The delete is always cancelled, and the return data cleared, before any other check. A
        // later plain delete is therefore not mistaken for an edit, even when no attendance file
        // is set.
        eventArgs.setCancel(true);
        getView().setReturnData(null);
        //判空
        if (checkIsSetEmployee()) {
            return;
        }
        // Only the first selected row is edited.
        int rowIndex = eventArgs.getRowIndexs()[0];
        DynamicObject dynamicObject = entitys.get(rowIndex);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("wtam_busitripinfo");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The same "newentry" action as the add flow is used, so closedCallBack writes back an
        // edited row and a new row in the same way.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "newentry"));
        Map<String, Object> map = new HashMap<>(10);
        map.put("editentry", dynamicObject);
        Boolean ischange = getModel().getDataEntity().getBoolean("ischange");
        Long parentId = getModel().getDataEntity().getLong("parent");
        map.put("tripresontex", dynamicObject.get("tripresontex"));
        map.put("strapplytime", dynamicObject.getString("strapplytime"));
        // Passes the row itself, selected fields and a 1-based row index (row 0 is sent as 1) to
        // the dialog.
        map.put("rowindex", rowIndex + 1);
        if (this.getView().getModel() != null && this.getView().getModel().getDataEntity() != null) {
            if (this.getView().getModel().getDataEntity().getDynamicObject("employee") != null) {
                Object employeeId = this.getView().getModel().getDataEntity().getDynamicObject("employee").getPkValue();
                formShowParameter.setCustomParam("employee", employeeId);
            }
            if (this.getView().getModel().getDataEntity().getDynamicObject("attfile") != null) {
                Object afftileBo = this.getView().getModel().getDataEntity().getDynamicObject("attfile").getPkValue();
                formShowParameter.setCustomParam("attfile", afftileBo);
            }
        }
        formShowParameter.setCustomParam("isfromchange", ischange);
        formShowParameter.setCustomParam("parent", parentId);
        formShowParameter.setCustomParam("editentry", map);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        DynamicObject row = (DynamicObject) closedCallBackEvent.getReturnData();
        // A null return, for example when the dialog is closed without confirming, changes
        // nothing.
        if (null != row) {
            if ("newentry".equals(actionId)) {
                // The returned row is written to the page first, so the count, policy, attachment
                // and operation-line refreshes all see it.
                TripBillStyleService.writeTripInfoToPage(row, this.getView());
                BusiTripBillService.getInstance().setSumStr(getView(), this.getModel());
                setBusiTripSys();
                setAttachMustInput();
                BusiTripBillService.getInstance().setOpLineVisable(getModel(), getView());
            }
        }
    }

    /**
     * 设置附件是否必录的类型展示
     */
    protected void setAttachMustInput() {
        DynamicObjectCollection entrys = getModel().getEntryEntity("entryentity");
        // Reads each row's "enclosuremode". Panels are only ever opened here: any row with "1"
        // expands the attachment panel, and otherwise the state from loadFlexDefault stays.
        Set<String> enclosuremodeSet = entrys.stream().map(et -> et.getString("enclosuremode")).collect(Collectors.toSet());
        //只要有一条数据是必录的则全部打开
        if (enclosuremodeSet.contains("1")) {
            Container flexPanel = this.getView().getControl("attflex");
            flexPanel.setCollapse(false);
            this.getView().setVisible(Boolean.TRUE, "attachmentpanel");
            this.getView().setVisible(Boolean.FALSE, "attlackflex");
        }
    }

    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Only the "newentry" toolbar item is handled; it opens the add-trip dialog.
        if ("newentry".equals(itemKey)) {
            skipToNewTripPage();
        }
    }

    /**
     * 跳转添加出差信息页面
     */
    private void skipToNewTripPage() {
        DynamicObjectCollection pEntitys = this.getView().getModel().getEntryEntity("entryentity");
        int pSize = pEntitys.size();
        // The limit test is "greater than 100", so with exactly 100 rows the dialog still opens;
        // the tip appears from 101 rows on.
        if (pSize > 100) {
            this.getView().showTipNotification(BusiTripBillKDStringHelper.maxEntry());
            return;
        }
        //判空
        if (checkIsSetEmployee()) {
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("wtam_busitripinfo");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Opened in add-new status, without an "editentry" param, unlike the edit flow that passes
        // the existing row.
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        Boolean ischange = getModel().getDataEntity().getBoolean("ischange");
        formShowParameter.setCustomParam("isfromchange", ischange);
        Long parentId = getModel().getDataEntity().getLong("parent");
        formShowParameter.setCustomParam("parent", parentId);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "newentry"));
        if (this.getView().getModel() != null && this.getView().getModel().getDataEntity() != null) {
            if (this.getView().getModel().getDataEntity().getDynamicObject("attfile") != null) {
                Object afftileBo = this.getView().getModel().getDataEntity().getDynamicObject("attfile").getPkValue();
                formShowParameter.setCustomParam("attfile", afftileBo);
            }
            if (this.getView().getModel().getDataEntity().getDynamicObject("employee") != null) {
                Object employee = this.getView().getModel().getDataEntity().getDynamicObject("employee").getPkValue();
                formShowParameter.setCustomParam("employee", employee);
            }
        }
        this.getView().showForm(formShowParameter);
    }

    /**
     * 检查员工数据是否存在
     *
     * @return
     */
    private boolean checkIsSetEmployee() {
        // Checks the attendance file field, not the employee. Returning true means the caller must
        // stop, and the user has already been shown a tip.
        DynamicObject att = getView().getModel().getDataEntity().getDynamicObject("attfile");
        if (att == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择{0}人员。", "BusiTripBillEdit_4", "wtc-wtam-formplugin", BillTypeEnum.EVECTIONBILL.getBillName()));
            return true;
        }
        return false;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The toolbar listener routes the "newentry" click to itemClick.
        this.addItemClickListeners("advcontoolbarap");
        BasedataEdit attfilebasef7 = (BasedataEdit) this.getControl("attfilebasef7");
        // Lets beforeF7Select filter the attendance-file picker by the bill's organization.
        attfilebasef7.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A missing or failed operation result skips all follow-up.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        if ("change".equals(operateKey)) {
            BusiTripCommonService service = new BusiTripCommonService();
            // After a successful "change", the shared service opens the change flow for this bill.
            service.openChangeForDetail(this.getView(), this);
        }
        // 保存&提交后刷新分录
        if (StringUtils.equalsAny(operateKey, "save", "submit", "submiteffect")) {
            // The entry grid is repainted after a successful save or submit.
            getView().updateView("entryentity");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if("attfilebasef7".equals(name)){
            // When applying for oneself ("0") the picker is left unfiltered. Otherwise it is
            // limited to files of the bill's organization, when one is set.
            String applyRadio = this.getModel().getDataEntity(true).getString("applytyperadio");
            if("0".equals(applyRadio)){//自己
                return ;
            }
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if(null != org){
                evt.getCustomQFilters().add(new QFilter("org.id", "=", org.get("id")));
            }
        }
    }
}
