/*
 * Drives the mobile edit page of a business-trip change application. It fills a new change bill
 * from the parent bill data passed in the show parameter, splits entry rows by archive-control
 * periods, and lets the user either adjust trip times or invalidate the whole trip. Loading runs
 * from preOpenForm through afterCreateNewData and beforeBindData to afterBindData, which caches
 * the original entries and attachments in the page cache and then applies the treatment mode. The
 * treatment radio group and the isnottrip flag are kept in step by setTreatMethodGroup and
 * judgeTreatMethod. The page-cache keys updown, det, oldattachment and triptimeN carry state
 * between events, and operations are checked before they run and followed by navigation to a
 * detail or success page.
 */
package kd.wtc.wtam.formplugin.mob.busitripbill.change.common;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.wtc.wtp.business.archctrl.model.ArchiveControlSplitData;
import kd.wtc.wtam.business.busitrip.BusiTripBillService;
import kd.wtc.wtam.business.busitrip.TripBillStyleService;
import kd.wtc.wtam.business.busitripmobile.BusiTripBillUtil;
import kd.wtc.wtam.business.busitripmobile.MobBusiChangeHelper;
import kd.wtc.wtam.business.busitripmobile.MobBusiEntityRelationHelper;
import kd.wtc.wtam.business.busitripmobile.MobBusiTripBusiness;
import kd.wtc.wtam.business.busitripmobile.MobBusiTripHelper;
import kd.wtc.wtbs.business.archctrl.split.VaTpArchiveControlCommonService;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.mobile.BillContainerService;
import kd.wtc.wtbs.business.web.applybill.service.BillCheckService;
import kd.wtc.wtbs.business.web.applybill.service.BustripBillCheckService;
import kd.wtc.wtbs.common.archctrl.TpBillEntityProp;
import kd.wtc.wtbs.common.enums.ApplyBillCheckEnum;
import kd.wtc.wtbs.common.enums.bill.BillOpenStyleEnum;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;
import kd.wtc.wtbs.common.enums.bill.unify.UnifyBillEnum;
import kd.wtc.wtbs.common.model.BillResponse;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.util.WTCCollections;

/**
 * 类描述：手机端出差变更申请编辑界面插件
 */
public final class MobBusiChangeEditPlugin extends AbstractMobBillPlugIn {
    /**
     * Page-cache key under which afterBindData stores the Base64-serialised entry rows as they
     * stand once binding has finished and any split has been applied.
     */
    public static final String NEWENTRYENTITY = "newentryentity";
    public static final String OLDENTRYENTITY = "oldentryentity";

    public static final String NEWATTACHMENT = "newattachment";
    /**
     * Page-cache key for the Base64-serialised attachment list. judgeTreatMethod reads the same
     * literal, oldattachment, to rebind the attachment panel in both treatment modes.
     */
    public static final String OLDATTACHMENT = "oldattachment";
    private static final Log LOG = LogFactory.getLog(MobBusiChangeEditPlugin.class);
    /**
     * Helper that supplies card headers, operation-line visibility, date-type labels and the
     * change-version callback handling; it is fetched once per plugin instance.
     */
    private MobBusiTripBusiness mobBusiTripBusiness = MobBusiTripBusiness.getInstance();

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);

        // Only panelup, paneldown and historyflex have a branch in click(); a click on any other
        // registered key passes through that method with no effect.
        this.addClickListeners("panelup", "paneldown", "lbl_up", "lbl_down", "historyflex", "historyap");
        this.addClickListeners("flextraveltool");

    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs evt) {
        super.preOpenForm(evt);
        MobileBillShowParameter formShowParameter = (MobileBillShowParameter) evt.getFormShowParameter();
        // When businessKey is present it names the bill to open. It is parsed as a long and set as
        // the primary key, so the existing record loads; a non-numeric value makes Long.parseLong
        // throw NumberFormatException.
        Object customParam = formShowParameter.getCustomParam("businessKey");
        LOG.info("MobBusiChangeDetailPlugin.preOpenForm.customParam:{}", customParam);
        if (customParam != null) {
            long pkId = Long.parseLong(formShowParameter.getCustomParam("businessKey").toString());
            formShowParameter.setPkId(pkId);
        }
       // The caption is always replaced with the localised change-application title, whether or
       // not a key was supplied.
       formShowParameter.setCaption(ResManager.loadKDString("变更申请", "MobBusiChangeEditPlugin_0", "wtc-wtam-formplugin",new Object[0]));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Fills the new bill from the parent data, but only when the page is in ADDNEW status and
        // the parent map was passed; see setReturnValue.
        this.setReturnValue();
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // When the page was opened with the wtam_busitripbill map, the trip bill id comes from the
        // pkId parameter, which must then be present as a Long for the cast to succeed. Otherwise
        // the id of the loaded change bill is used.
        Map<String, Object> map = (Map<String, Object>)getView().getFormShowParameter().getCustomParam("wtam_busitripbill");
        long pkId;
        if (map != null) {
            pkId = (long)getView().getFormShowParameter().getCustomParam("pkId");
        }else {
            pkId = this.getModel().getDataEntity().getLong("id");
        }

        // The radio group is derived only when a trip bill with that id exists, so a missing
        // record leaves the group at its default value.
        DynamicObject tripBill = MobBusiTripHelper.getInstance().loadDynamicObject(new QFilter("id","=",pkId));
        if (Objects.nonNull(tripBill)) {
            setTreatMethodGroup();
        }

    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // 1. get status
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        String billStatus = this.getModel().getDataEntity().getString("billstatus");
        // Rows are split by archive-control periods only when the service reports that the current
        // bill status and page status need it.
        if (VaTpArchiveControlCommonService.getInstance().needSplitEntryData(billStatus, status)) {
            this.splitEntryData();
        }

        IFormView view = this.getView();
        DynamicObject busiChangeBill = view.getModel().getDataEntity(true);
        DynamicObjectCollection busiChangeBillEntry = busiChangeBill.getDynamicObjectCollection("entryentity");
        // Snapshot of the entry rows, taken after any split, kept under OLDENTRYENTITY.
        String oldEntryEntityCache = SerializationUtils.serializeToBase64(busiChangeBillEntry);
        getView().getPageCache().put(OLDENTRYENTITY, oldEntryEntityCache);
        MobBusiChangeHelper.getInstance().setHeaderInfo(busiChangeBill, view);
        // The page starts expanded, so the expand control is hidden. The collapse control is
        // hidden too when there is at most one row, since only rows after the first can be folded
        // away.
        getView().setVisible(Boolean.FALSE, new String[]{"paneldown"});

        List<Map<String, Object>> oldAttachment;
        if (busiChangeBillEntry.size() <= 1)
            getView().setVisible(Boolean.FALSE, new String[]{"panelup"});
        // Writes a 1-based sequence label per row: row 0 shows 1, row 1 shows 2, and so on.
        for (int index = 0; index < busiChangeBillEntry.size(); index++) {
            getModel().setValue("seqtext", index+1,index);
        }

        // Same id rule as afterLoadData: the pkId parameter when the parent map was passed,
        // otherwise the bound bill's own id.
        Map<String, Object> map = (Map<String, Object>)getView().getFormShowParameter().getCustomParam("wtam_busitripbill");
        long pkId;
        if (map != null) {
            pkId = (long)getView().getFormShowParameter().getCustomParam("pkId");
        }else {
            pkId = this.getModel().getDataEntity().getLong("id");
        }

        DynamicObject tripBill = MobBusiTripHelper.getInstance().loadDynamicObject(new QFilter("id","=",pkId));
        if (Objects.nonNull(tripBill)) {
            boolean isChange = tripBill.getBoolean("ischange");

            // If the loaded trip bill has ischange set, its attachments are read under the current
            // entity. Otherwise they are read under the original entity that
            // MobBusiEntityRelationHelper maps this change entity to. The list is cached so
            // judgeTreatMethod can rebind it later without another query.
            if (isChange) {
                oldAttachment = AttachmentServiceHelper.getAttachments(getView().getEntityId(), pkId, "attachmentpanel");
            } else {
                oldAttachment = AttachmentServiceHelper.getAttachments(MobBusiEntityRelationHelper.getChangeEntityOriginalentity(getView().getEntityId()), pkId, "attachmentpanel");
            }
            String oldAttachCache = SerializationUtils.serializeToBase64(oldAttachment);
            this.getView().getPageCache().put(OLDATTACHMENT,oldAttachCache);

            // These steps run only when the trip bill exists. judgeTreatMethod() passes
            // fromPropertyChanged false, so the storage check that can veto invalidation is
            // skipped while loading.
            TripBillStyleService.cacheEntryApplyTime(getView());

            setTreatMethodGroup();
            judgeTreatMethod();
        }
        // Sits outside the trip-bill branch, so the model-id step on entryentity runs on every
        // bind.
        BillCommonService.getInstance().setModelId(getModel().getDataEntity(true), true, "entryentity");

        // 显示每个出差事由卡片的头部
        mobBusiTripBusiness.showEntryCardHeader(getView());
        // 根据是否最后一条改变变更与作废可见性
        mobBusiTripBusiness.setMobOpLineVisable(getModel(), getView());
    }

    /**
     * Derives the radio value from isnottrip: true gives "1" and false gives "0". The write
     * happens between beginInit and endInit, so it is made as initialisation and not as a user
     * change of the group.
     */
    private void setTreatMethodGroup() {
        IDataModel model = this.getModel();
        model.beginInit();

        // 处理方式
        boolean isnottrip = getModel().getDataEntity().getBoolean("isnottrip");
        if (isnottrip) {
            getModel().setValue("treatmethodgroup", "1");
        } else {
            getModel().setValue("treatmethodgroup", "0");
        }

        model.endInit();
    }

    /**
     * Recomputes the total trip time display into the triptotaltimeflex container, in apply mode,
     * from the given main entity.
     */
    private void setTripTotal(DynamicObject mainEntity)  {
        BusiTripBillUtil.tripTotalTimeLineFeed(mainEntity, this.getView(), "triptotaltimeflex", "apply");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        String name = evt.getProperty().getName();
        // Only a change of treatmethodgroup re-runs the treatment logic, with fromPropertyChanged
        // true so the storage check applies. Operation-line visibility is refreshed after every
        // property change.
        if ("treatmethodgroup".equals(name)) {
            judgeTreatMethod(true);
        }

        // 根据是否最后一条改变变更与作废可见性
        mobBusiTripBusiness.setMobOpLineVisable(getModel(), getView());

    }

    private void judgeTreatMethod() {
        judgeTreatMethod(false);
    }

    /**
     * Applies the current treatment mode. "1" invalidates: times are zeroed and the edit areas
     * hidden. "0", empty or null adjusts: apply times are recomputed and the edit areas shown. Any
     * other value changes only the date strings at the end.
     */
    private void judgeTreatMethod(boolean fromPropertyChanged) {
        // get 处理方式
        Object treatmethodgroup = this.getModel().getValue("treatmethodgroup");
        Label treatMethodTipsLabel = this.getView().getControl("treatmethodtips");
        if (!"0".equals(treatmethodgroup) && !"".equals(treatmethodgroup) && treatmethodgroup != null) {
            if ("1".equals(treatmethodgroup)) {
                // Only when the user switched the group: if the all-entry storage check returns
                // true, the choice is reverted to "0" with isnottrip false. The method then
                // returns early, skipping the invalidate steps and the final date-string
                // conversion.
                if (fromPropertyChanged && BusiTripBillService.getInstance().checkAllEntryStorage(getView(), getModel())) {
                    this.getModel().setValue("isnottrip", Boolean.FALSE);
                    this.getModel().setValue("treatmethodgroup", "0");
                    this.getView().updateView("treatmethodgroup");
                    this.getView().updateView("isnottrip");
                    return;
                }
                // 触发处理方式按钮之前，需要将父单据的作废状态带入变更单，以做作废状态处理。
                this.getModel().beginInit();
                setParentData2Model();
                getModel().endInit();

                // When the list is collapsed ("up", written by click), the attachment area stays
                // hidden. The panel is disabled in either case.
                String updown = this.getView().getPageCache().get("updown");
                if ("up".equals(updown))
                    this.getView().setVisible(Boolean.FALSE, new String[]{"attachmentflex"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"attachmentpanel"});
                this.flexVisible(Boolean.FALSE);
                // 【实际没有{0}，无需维护{1}信息，原{2}单做失效处理】
                treatMethodTipsLabel.setText(ResManager.loadKDString("实际没有{0}，无需维护{1}信息，原{2}单做失效处理。", "MobBusiChangeEditPlugin_2", "wtc-wtam-formplugin",
                                new Object[]{BillTypeEnum.EVECTIONBILL.getBillName(), BillTypeEnum.EVECTIONBILL.getBillName(), BillTypeEnum.EVECTIONBILL.getBillName()}
                        )
                );
                // Keeps the flag in step with the radio choice; setTreatMethodGroup reads it back
                // on later loads.
                this.getModel().setValue("isnottrip", Boolean.TRUE);
                // 清空变更单实际申请时长
                DynamicObjectCollection entityColl = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                // For each row, the original triptime is kept in the page cache under a key with
                // the row index appended. For example, row 2 with triptime 1.50 stores "1.50"
                // under triptime2. The display text then becomes 0.00 plus a unit label, and
                // triptime is set to zero on both the entity and the model.
                String vaTime = "0.00";
                for (int index = 0; index < entityColl.size(); index++) {
                    DynamicObject abandonment = entityColl.get(index);
                    BigDecimal tripTime = abandonment.getBigDecimal("triptime");
                    this.getView().getPageCache().put("triptime"+index, tripTime.toPlainString());
                    // efftctime is cached only when it is non-null, so a row without one has no
                    // efftctimeN key.
                    BigDecimal effectTime = abandonment.getBigDecimal("efftctime");
                    if(null !=effectTime){
                        this.getView().getPageCache().put("efftctime"+index,effectTime.toPlainString());
                    }
                    // A unit of "A" gets the day label and any other unit gets the hour label, so
                    // row 0 with unit "A" shows 0.00 followed by the day text.
                    if (HRStringUtils.equals(abandonment.getString("unit"), "A")){
                        String unit = ResManager.loadKDString("天", "MobBusiChangeDetailPlugin_7", "wtc-wtam-formplugin", new Object[0]);
                        abandonment.set("strapplytime",vaTime + unit);
                    }else {
                        String unit = ResManager.loadKDString("小时", "MobBusiChangeDetailPlugin_8", "wtc-wtam-formplugin", new Object[0]);
                        abandonment.set("strapplytime",vaTime + unit);
                    }
                    abandonment.set("triptime", new BigDecimal("0.00"));
                    this.getModel().setValue("triptime", 0.0D, index);
                    getModel().setValue("seqtext", index+1,index);
                }
                // 首次切换时刷新出差总时长显示
                if (getView().getPageCache().get("det") == null) {
                    BusiTripBillUtil.tripTotalTimeLineFeed(this.getView().getModel().getDataEntity(true), this.getView(), "triptotaltimeflex", "apply");
                }
                this.getView().getPageCache().put("det", "1");
                this.getView().updateView("entryentity");

                // Rebinds the attachment list that afterBindData cached; the panel stays disabled
                // from the step above.
                AttachmentPanel panel = ((AttachmentPanel)this.getControl("attachmentpanel"));
                String oldAttachCache = this.getView().getPageCache().get("oldattachment");
                List<Map<String, Object>> oldAttachment = (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(oldAttachCache);
                panel.bindData(oldAttachment);
            }
        } else {
            // 计算变更单申请时长，set到entryEntity
            DynamicObjectCollection newEntryEntity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            if (WTCCollections.isNotEmpty(newEntryEntity)) {
                for (int index = 0; index < newEntryEntity.size(); index++) {
                    DynamicObject entity = newEntryEntity.get(index);
                    BusiTripBillService.getInstance().refreshEntryApplyTime(this.getView(), this.getModel(), getModel().getDataEntity(true), entity, index);
                }
                getModel().getDataEntity().set("entryentity", newEntryEntity);
                getModel().getDataEntity(true).set("entryentity", newEntryEntity);
                this.getView().updateView("entryentity");
                BillCommonService.getInstance().setModelId(getModel().getDataEntity(true), true, "entryentity");
            }
            // The total is recomputed after the rows. The edit areas are then shown again and
            // isnottrip cleared, undoing what the invalidate path set.
            DynamicObject mainEntity = this.getView().getModel().getDataEntity(true);
            this.setTripTotal(mainEntity);
            // The next switch to invalidate refreshes the total again.
            this.getView().getPageCache().remove("det");
            // 显示
            this.getView().setVisible(Boolean.TRUE, new String[]{"attachmentflex"});
            this.getView().setEnable(Boolean.TRUE, new String[]{"attachmentpanel"});
            this.flexVisible(Boolean.TRUE);
            // 【实际{0}时间与原{1}单申请的时间不一致，请填写实际{2}时间】
            treatMethodTipsLabel.setText(ResManager.loadKDString("实际{0}时间与原{1}单申请的时间不一致，请填写实际{2}时间。", "MobBusiChangeEditPlugin_1", "wtc-wtam-formplugin",
                            new Object[]{BillTypeEnum.EVECTIONBILL.getBillName(), BillTypeEnum.EVECTIONBILL.getBillName(), BillTypeEnum.EVECTIONBILL.getBillName()}
                            )
            );
            this.getModel().setValue("isnottrip", Boolean.FALSE);
            this.getView().updateView("entryentity1");
            // Both modes rebind the same cached attachment list, read from the oldattachment key.
            String newAttachCache = this.getView().getPageCache().get("oldattachment");
            List<Map<String, Object>> newAttachment = (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64(newAttachCache);
            AttachmentPanel panel = ((AttachmentPanel)this.getControl("attachmentpanel"));
            panel.bindData(newAttachment);

            // 显示每个出差事由卡片的头部
            mobBusiTripBusiness.showEntryCardHeader(getView());
        }
        // 出差时间转换成normal格式
        MobBusiTripHelper.dateStrCut(getModel().getDataEntity(true).getDynamicObjectCollection("entryentity"), getModel());

    }

    /**
     * true shows adjustflex and hides updownflex and invalidflex; false does the reverse, so only
     * one of the two sets is visible at a time.
     */
    private void flexVisible(Boolean isVisible) {
        this.getView().setVisible(!isVisible, new String[]{"updownflex"});
        this.getView().setVisible(!isVisible, new String[]{"invalidflex"});
        this.getView().setVisible(isVisible, new String[]{"adjustflex"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        CardEntry cardEntry = this.getView().getControl("entryentity");
        // panelup hides the card body of every row except the first, hides the attachments, swaps
        // which arrow is shown and records "up" for judgeTreatMethod. paneldown restores the rows
        // and attachments and records "down".
        if ("panelup".equals(key)) {
            for (int index = 0; index < entryEntity.size(); index++) {
                if (index != 0)
                    cardEntry.setChildVisible(false, index, new String[]{"cardviewpanel"});
            }
            this.getView().setVisible(Boolean.FALSE, new String[]{"attachmentflex"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"paneldown"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"panelup"});
            this.getView().getPageCache().put("updown", "up");
        } else if ("paneldown".equals(key)) {
            for (int index = 0; index < entryEntity.size(); index++) {
                if (index != 0)
                    cardEntry.setChildVisible(true, index, new String[]{"cardviewpanel"});
            }
            this.getView().setVisible(Boolean.TRUE, new String[]{"attachmentflex"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"panelup"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"paneldown"});
            this.getView().getPageCache().put("updown", "down");
        } else if ("historyflex".equals(key)) {
            // Opens the history form as a floating page keyed by the pkId parameter. When pkId is
            // missing or 0, the current bill's own id is passed instead.
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            showParameter.setFormId("wtam_busitriphistory");
            Object pkId = this.getView().getFormShowParameter().getCustomParam("pkId");
            LOG.info("MobBusiChangeDetailPlugin.click.pkId1:{}", pkId);
            if (pkId == null || Long.parseLong(pkId.toString()) == 0) {
                // 未传入pkId时使用当前单据id
                showParameter.setCustomParam("pkId", this.getModel().getDataEntity().getLong("id"));
                LOG.info("MobBusiChangeDetailPlugin.click.pkId3:{}", this.getModel().getDataEntity().getLong("id"));
            }else {
                showParameter.setCustomParam("pkId", pkId);
                LOG.info("MobBusiChangeDetailPlugin.click.pkId2:{}", pkId);
            }
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // Only the back_changever callback is handled; its returned map is passed to setChangEver
        // together with the view.
        if ("back_changever".equals(actionId)) {
            Map<String, String> returnData = (Map<String, String>) event.getReturnData();
            mobBusiTripBusiness.setChangEver(getView(), returnData);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();

        switch (operateKey) {
            case "save":
            // save and submit both run the custom must-input check, which receives args along with
            // the model and view.
            case "submit":
                // 必录校验
                MobBusiTripBusiness.getInstance().customMustInputVal(args, getModel(), this.getView());
                break;
            case "changeddetail":
                // Shows the change history of the currently selected row in a modal form, passing
                // the row id, the parent bill id and the change entity name.
                DynamicObject curEntry = getModel().getEntryRowEntity("entryentity", getModel().getEntryCurrentRowIndex("entryentity"));
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("wtbs_showchangedetailmob");
                OpenStyle style = new OpenStyle();
                style.setShowType(ShowType.Modal);
                showParameter.setOpenStyle(style);
                showParameter.setCaption("变更记录");
                showParameter.setCustomParam("entryid", curEntry.getLong("id"));
                showParameter.setCustomParam("parentid", getModel().getDataEntity().getLong("parent"));
                showParameter.setCustomParam("entityName", "wtam_busibillchange");
                getView().showForm(showParameter);
                break;
            case "revokecancelentry":
            {
                // A true result from the storage check cancels the revoke and returns, so the
                // trailing setModelId step is skipped for this operation.
                if (BusiTripBillService.getInstance().checkEntryStorage(this.getView(), this.getModel())) {
                    args.setCancel(true);
                    return;
                }
                // 撤销作废后重新计算该分录的出差时长
                DynamicObject billDy = this.getModel().getDataEntity(true);
                DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                // Clears the cancel flag on the current row, recomputes that row's apply time,
                // converts dates, then refreshes line visibility and the total.
                int index = getModel().getEntryCurrentRowIndex("entryentity");
                getModel().setValue("cancelstatus", Boolean.valueOf(false), index);

                BusiTripBillService.getInstance().refreshEntryApplyTime(getView(), getModel(), billDy, entryEntity.get(index), index);
                // 时间转化
                MobBusiTripHelper.dateStrCut(entryEntity,getModel());

                mobBusiTripBusiness.setMobOpLineVisable(getModel(), getView());
                DynamicObject mainEntity = this.getView().getModel().getDataEntity(true);
                this.setTripTotal(mainEntity);
                break;
            }
            default:
                break;
        }
        // Runs after every operation except a cancelled revoke.
        BillCommonService.getInstance().setModelId(getModel().getDataEntity(true), true, "entryentity");
    }

    /**
     * Builds a new change bill from the parent map passed by the detail page. It does nothing
     * unless status is ADDNEW and the wtam_busitripbill parameter is present. In that case it
     * writes the header fields and one entry row per JSON element, then calls splitEntryData.
     */
    private void setReturnValue() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        LOG.info("MobBusiChangeDetailPlugin.setReturnValue.status:{}", status);
        if (OperationStatus.ADDNEW == status) {
            Map<String, Object> map = (Map<String, Object>)formShowParameter.getCustomParam("wtam_busitripbill");
            LOG.info("MobBusiChangeDetailPlugin.setReturnValue.map:{}", map);
            if (map == null) {
                return;
            } else {
                long parentId = 0;
                DynamicObject parentDy;
                // A parent id that cannot be parsed or loaded is only logged. parentDy then
                // becomes null, and the per-row extra-info copy below is skipped.
                try {
                    parentId = Long.parseLong(String.valueOf(map.get("parent")));
                     parentDy = new HRBaseServiceHelper("wtam_busibillchange").loadDynamicObject(new QFilter("id", "=", parentId));

                } catch (Exception e) {
                    LOG.warn("MobBusiChangeEditPlugin.setReturnValue.getParentPkIdError:{}", e.getMessage());
                    parentDy = null;
                }
                //手机端新增变更单从详情页面跳转过来，传递参数，构建隐藏结构用于显示
                this.getModel().setValue("billstyle", map.get("billstyle"));
                this.getModel().setValue("attfile", map.get("attfile"));
                this.getModel().setValue("attfilebasef7", map.get("attfilebasef7"));
                this.getModel().setValue("employee", map.get("employee"));
                this.getModel().setValue("parent", map.get("parent"));
                this.getModel().setValue("originalid", map.get("originalid"));
                this.getModel().setValue("org", map.get("org"));
                JSONArray entrys = (JSONArray)map.get("entryentity");
                // Rows are appended in order and addressed by i, which matches the new row only
                // while the entry started empty.
                for(int i=0;i<entrys.size();i++){
                    this.getModel().createNewEntryRow("entryentity");
                    JSONObject jsonObject = entrys.getJSONObject(i);
                    this.getModel().setValue("busitriptype", jsonObject.getJSONObject("busitriptype").getLong("id"), i);
                    JSONObject to = jsonObject.getJSONObject("to");
                    JSONObject from = jsonObject.getJSONObject("from");
                    // to and from may be absent and are then written as null. busitriptype is read
                    // without a check, so it must be present in every element.
                    this.getModel().setValue("to", to!=null?to.getLong("id"):null, i);
                    this.getModel().setValue("from", from!=null?from.getLong("id"):null, i);
                    this.getModel().setValue("startdatestr", jsonObject.getString("startdatestr"), i);
                    this.getModel().setValue("enddatestr", jsonObject.getString("enddatestr"), i);
                    this.getModel().setValue("startmethod", jsonObject.getString("startmethod"), i);
                    this.getModel().setValue("endmethod", jsonObject.getString("endmethod"), i);
                    this.getModel().setValue("enclosuremode", jsonObject.getString("enclosuremode"), i);
                    this.getModel().setValue("triptime", jsonObject.getBigDecimal("triptime"), i);
                    this.getModel().setValue("efftctime", jsonObject.getBigDecimal("efftctime"), i);
                    this.getModel().setValue("unit", jsonObject.getString("unit"), i);
                    this.getModel().setValue("entryparentid", jsonObject.getLong("id"), i);

                    this.getModel().setValue("startdate", jsonObject.getDate("startdate"), i);
                    this.getModel().setValue("enddate", jsonObject.getDate("enddate"), i);
                    this.getModel().setValue("cancelstatus", jsonObject.getBoolean("cancelstatus"), i);
                    this.getModel().setValue("owndate", jsonObject.getDate("owndate"), i);

                    JSONObject tool = jsonObject.getJSONObject("traveltool");
                    // The travel tool is set from its masterid, or 0 when the element has none.
                    long toolId = tool != null ? tool.getLong("masterid") : 0L;
                    this.getModel().setValue("traveltool", toolId, i);

                    // Multi-language fields are filled in place: the row's existing OrmLocaleValue
                    // receives the values from the JSON object.
                    OrmLocaleValue ormLocaleValue = (OrmLocaleValue)this.getModel().getValue("tripresontex", i);
                    JSONObject reasonJson = jsonObject.getJSONObject("tripresontex");
                    BusiTripBillUtil.setLangValue(reasonJson, ormLocaleValue);

                    OrmLocaleValue strApplyTimeValue = (OrmLocaleValue)this.getModel().getValue("strapplytime", i);
                    JSONObject strApplyTimeJson = jsonObject.getJSONObject("strapplytime");
                    BusiTripBillUtil.setLangValue(strApplyTimeJson, strApplyTimeValue);
                    // Extra info from the parent's row i is copied only when the parent loaded and
                    // has at least i + 1 rows. For example, a three-element JSON against a two-row
                    // parent copies only for rows 0 and 1.
                    if(parentDy!=null && parentDy.containsProperty("entryentity") && WTCCollections.isNotEmpty(parentDy.getDynamicObjectCollection("entryentity")) && parentDy.getDynamicObjectCollection("entryentity").size()>i){
                        DynamicObjectCollection entryEntity = parentDy.getDynamicObjectCollection("entryentity");
                        DynamicObjectCollection targetEntry = this.getModel().getEntryEntity("entryentity");
                        if (WTCCollections.isNotEmpty(targetEntry) && targetEntry.size()>i) {
                            BillCommonService.writeInfo2Model(entryEntity.get(i),targetEntry.get(i), this.getModel(), i);
                        }
                    }
                }
                // A non-zero pkId names an existing change bill whose billno is reused on this
                // page.
                Object pkId = this.getView().getFormShowParameter().getCustomParam("pkId");
                if (pkId != null && Long.parseLong(pkId.toString()) != 0) {
                    DynamicObject busiChange = MobBusiChangeHelper.getInstance().loadDynamicObject(new QFilter("id", "=", pkId));
                    if (busiChange != null)
                        this.getModel().setValue("billno", busiChange.getString("billno"));
                }

            }
            // Reached only when the map was present, because the early return skips it otherwise.
            splitEntryData();
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case "save":
                // Dates are converted back to display format whether or not the save succeeded. On
                // success, the detail page mapped from this entity is opened.
                DynamicObjectCollection busSaveChangeBillEntry = this.getView().getModel().getDataEntity().getDynamicObjectCollection("entryentity");
                MobBusiTripHelper.dateStrCut(busSaveChangeBillEntry, this.getModel());
                boolean isSuccess = args.getOperationResult().isSuccess();
                if (isSuccess) {
                    // 查看详情
                    BusiTripBillUtil.showBusTripDetail(
                            MobBusiEntityRelationHelper.getChangeEntityDetail(this.getView().getEntityId()), getModel(), getView());
                }
                break;
            case "submit":
                DynamicObjectCollection busChangeBillEntry = this.getView().getModel().getDataEntity().getDynamicObjectCollection("entryentity");
                MobBusiTripHelper.dateStrCut(busChangeBillEntry, this.getModel());
                boolean isSuccessSub = args.getOperationResult().isSuccess();
                if (isSuccessSub) {
                    // 差旅变更申请
                    String applyName = ResManager.loadKDString("{0}变更申请", "MobBusiChangeEditPlugin_3", "wtc-wtam-formplugin",new Object[]{BillTypeEnum.EVECTIONBILL.getBillName()});
                    // 单据详情页面
                    String applyFormId = MobBusiEntityRelationHelper.getChangeEntityDetail(this.getView().getEntityId());
                    BillContainerService.getInstance().openSuccessPage(this.getView(), applyName, applyFormId, getModel().getDataEntity().getLong("id"));
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        //复制附件
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Attachment copying applies only to new bills, and only when pkId was passed as a Long.
        if (status.equals(OperationStatus.ADDNEW)) {
            //将父单附件复制一份并绑定到当前单据
            Long parentId = (Long)this.getView().getFormShowParameter().getCustomParam("pkId");
            if (parentId != null)
                this.copyAttachment(parentId);
        }
    }

    private void copyAttachment(Long parentId) {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (status.equals(OperationStatus.ADDNEW)) {
            // Gives the new bill a fresh global id up front so the copied attachments can point at
            // it before the bill itself is saved.
            Long pkValue = DB.genGlobalLongId();
            this.getModel().getDataEntity().set("id", pkValue);

            //获取源单附件,复制后将其finterid更改为当前单据id
            HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_attachment");
            // Source attachments are matched by finterid equal to the parent id as text. When none
            // are found nothing is copied, but the new id stays set.
            QFilter filter = new QFilter("finterid", "=", parentId.toString());
            DynamicObject[] originalAttachments = helper.loadDynamicObjectArray(new QFilter[]{filter});
            LOG.info("MobBusiChangeDetailPlugin.copyAttachment.parentId:{},pkValue:{},originalAttachments:{}", new Object[]{parentId, pkValue, originalAttachments});
            if (originalAttachments == null || originalAttachments.length == 0) {
                return;
            } else {
                DynamicObject[] attachments = new DynamicObject[originalAttachments.length];

                // Each copy takes all fields of its source and is then moved to this entity via
                // fbilltype and to the new id via finterid. All copies are saved in one call.
                for(int i = 0; i < originalAttachments.length; ++i) {
                    DynamicObject attachment = originalAttachments[i];
                    DynamicObject newAttachment = helper.generateEmptyDynamicObject();
                    HRDynamicObjectUtils.copy(attachment, newAttachment);
                    newAttachment.set("fbilltype", this.getView().getEntityId());
                    newAttachment.set("finterid", pkValue);
                    attachments[i] = newAttachment;
                }

                helper.save(attachments);
            }
        }
    }

    /**
     * Reads this change bill's parent id and lets the service reset cancel states from that
     * parent.
     */
    private void setParentData2Model() {
        DynamicObject modelDyn = this.getModel().getDataEntity(true);

        long parentId = modelDyn.getLong("parent");
        // 处理方式切换到失效时，需要将父单的作废状态带入变更单，以作废处理。
        BusiTripBillService.getInstance().resetCancelStateAfterBillStateChange(this.getView(), parentId);
    }

    /**
     * Splits each entry row that covers several archive-control periods into one row per period.
     * The service returns split items tagged with the index of the row they came from. For a row
     * with three items, item 0 rewrites that row's dates and methods in place, items 1 and 2
     * become new rows copying the remaining fields, and each touched row's apply time is
     * recomputed.
     */
    private void splitEntryData() {
        DynamicObject billDy = getModel().getDataEntity(true);
        Map<String,Object> paramMap = new HashMap<>(16);
        // entityId and appId tell the split service which entity and app the bill belongs to.
        paramMap.put("entityId", billDy.getDataEntityType().getName());
        paramMap.put("appId",this.getView().getFormShowParameter().getAppId());
        List<ArchiveControlSplitData> splitDataList =  VaTpArchiveControlCommonService.getInstance().getSplitDataListFormBill(billDy, -1, new TpBillEntityProp(), paramMap);
        List<Integer> recalOwnDateRowIndexList = new ArrayList<>(10);
        DynamicObjectCollection entrys = billDy.getDynamicObjectCollection("entryentity");
        // total is fixed before the loop, so rows appended by splitting are not themselves
        // visited.
        int total = entrys.size();
        for(int entryIndex = 0; entryIndex < total; ++entryIndex) {
            DynamicObject entryRow = entrys.get(entryIndex);
            // The row index is copied into a local that never changes so the lambda can capture
            // it.
            long dataIndex = (long)entryIndex;
            List<ArchiveControlSplitData> filterSplitDataList = (List)splitDataList.stream().filter((data) -> {
                return data.getDataIndex() == dataIndex;
            }).collect(Collectors.toList());
            // A row with zero or one split item needs no split and is left untouched.
            if (filterSplitDataList.size() != 0 && filterSplitDataList.size() != 1) {
                for(int splitDataIndex = 0; splitDataIndex < filterSplitDataList.size(); ++splitDataIndex) {
                    ArchiveControlSplitData splitData = filterSplitDataList.get(splitDataIndex);
                    int newIndex = entryIndex;
                    DynamicObject newEntryDy = entryRow;

                    if (0 == splitDataIndex) { // 原分录有的可以直接复制，仅对需要切分的信息做处理
                        getModel().setValue("startdate",splitData.getStartDate(),newIndex);
                        getModel().setValue("enddate",splitData.getEndDate(),newIndex);
                        getModel().setValue("startmethod",splitData.getStartMethod(),newIndex);
                        getModel().setValue("endmethod",splitData.getEndMethod(),newIndex);
                        // Date display strings are rebuilt from the method codes unless the start
                        // method is "3", in which case the existing strings are kept.
                        if(!"3".equals(splitData.getStartMethod())){
                            getModel().setValue("startdatestr",this.mobBusiTripBusiness.getDateTypeStr(splitData.getStartMethod()),newIndex);
                            getModel().setValue("enddatestr",this.mobBusiTripBusiness.getDateTypeStr(splitData.getEndMethod()),newIndex);
                        }
                    } else { // 新增分录
                        newIndex = this.getModel().createNewEntryRow("entryentity");
                        getModel().setValue("busitriptype",entryRow.get("busitriptype"),newIndex);
                        getModel().setValue("to",entryRow.get("to"),newIndex);
                        getModel().setValue("from",entryRow.get("from"),newIndex);
                        getModel().setValue("startdate",splitData.getStartDate(),newIndex);
                        getModel().setValue("enddate",splitData.getEndDate(),newIndex);
                        getModel().setValue("owndate",entryRow.get("owndate"),newIndex);
                        getModel().setValue("startmethod",splitData.getStartMethod(),newIndex);
                        getModel().setValue("endmethod",splitData.getEndMethod(),newIndex);
                        getModel().setValue("enclosuremode",entryRow.get("enclosuremode"),newIndex);
                        getModel().setValue("entryparentid",entryRow.get("entryparentid"),newIndex);
                        getModel().setValue("cancelstatus",entryRow.get("cancelstatus"),newIndex);
                        getModel().setValue("traveltool",entryRow.get("traveltool"),newIndex);
                        getModel().setValue("tripresontex",entryRow.get("tripresontex"),newIndex);
                        getModel().setValue("strapplytime",entryRow.get("strapplytime"),newIndex);

                        if(!"3".equals(splitData.getStartMethod())){
                            getModel().setValue("startdatestr",this.mobBusiTripBusiness.getDateTypeStr(splitData.getStartMethod()),newIndex);
                            getModel().setValue("enddatestr",this.mobBusiTripBusiness.getDateTypeStr(splitData.getEndMethod()),newIndex);
                        }
                        // The appended row's entity then receives the source row's extra info.
                        newEntryDy = this.getModel().getEntryRowEntity("entryentity", newIndex);
                        BillCommonService.writeInfo2Model(entryRow, newEntryDy);
                    }
                    BusiTripBillService.getInstance().refreshEntryApplyTimeAndDateDisplayStr(getView(), getModel(), billDy, newEntryDy, newIndex);
                    // Collects every touched row index; any entry here marks the bill as split.
                    recalOwnDateRowIndexList.add(newIndex);
                }
            }
        }
        // After any split, billstyle is set to the multi-row code and the bill is re-checked
        // through the business-trip check service. The refresh result is only logged and is not
        // acted on.
        if (WTCCollections.isNotEmpty(recalOwnDateRowIndexList)) {
            this.getModel().setValue("billstyle", BillOpenStyleEnum.MULTI.getCode());
            // 拆分后重新校验并刷新单据数据
            DynamicObject billDyn = getModel().getDataEntity();
            UnifyBillApplyAttr applyAttr = new UnifyBillApplyAttr(BillCommonService.getInstance().getAuthAppIdForFormPlugin(getView()),getView().getEntityId());
            BillCheckService tpBillCheckService = new BustripBillCheckService(ApplyBillCheckEnum.BUSTRIP, UnifyBillEnum.TP, Collections.singletonList(billDyn),null,applyAttr);
            BillResponse billResponse = tpBillCheckService.refresh();
            LOG.info("splitEntryData, refresh response is success : {}，message：{}", billResponse.isSuccess(), billResponse.getMessage());
        }
        // Storage info is shown on every call, even when no row was split.
        VaTpArchiveControlCommonService.getInstance().showEntryStorageInfo(getView(),splitDataList);
    }

}
