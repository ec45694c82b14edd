/*
 * Runs a popup that pushes attendance-confirmation records as messages. On load it fills in the
 * message template and scene from the current user's newest push record. Changing the scene clears
 * the template, and a shared helper narrows the template picker. When the "confirm" operation
 * succeeds, it reloads the records whose ids the opener passed in "selectedRowIds" and sends them
 * with the chosen template through the PUSH service. It then optionally notifies the parent,
 * returns the JSON result and closes. The opener's custom parameters (selectedRowIds,
 * confirmListPageId, isHiddenSuccessTips) are the shared input that the whole flow relies on.
 */
package kd.wtc.wtam.formplugin.web.attconfirm;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.business.util.WTCPermUtils;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtp.business.attconfirm.AttConfirmHelper;
import kd.wtc.wtp.business.attconfirm.AttConfirmServiceFactory;
import kd.wtc.wtp.business.attconfirm.impl.AttConfirmQueryServiceImpl;
import kd.wtc.wtp.common.enums.attconfirm.AttConRecordDataSourceEnum;
import kd.wtc.wtp.common.enums.attconfirm.AttConfirmRecordOpEnum;
import kd.wtc.wtp.common.kdstring.AttConfirmKDString;
import kd.wtc.wtp.common.model.attconfirm.AttConfirmRecordModel;
import kd.wtc.wtp.common.model.attconfirm.AttConfirmRecordOpParam;
import kd.wtc.wtp.common.model.attconfirm.AttConfirmRecordOpResult;
import kd.wtc.wtp.common.model.attconfirm.AttConfirmRecordQueryParam;
import kd.wtc.wtp.common.model.attconfirm.MsgPushModel;

/**
 * 考勤确认推送弹框插件
 *
 */
public final class AttConfirmPushRecordGenPlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Registering this plugin on the msgtemplate control is what makes beforeF7Select below
        // run when the template picker opens.
        BasedataEdit basedataEdit = this.getControl("msgtemplate");
        basedataEdit.addBeforeF7SelectListener(this);
    }

    /**
     * 表单界面初始化事件
     *
     * @param e beforeBindData 参数
     */
    @Override
    public void beforeBindData(EventObject e) {
        // Only push records sent by the current user are considered for the defaults.
        QFilter[] qFilters = new QFilter[]{new QFilter("sender", "=", RequestContext.get().getCurrUserId())};
        // Sorting by createtime descending and taking one row yields the user's most recent push;
        // a user who has never pushed gets an empty form.
        DynamicObject dynamicObject = new HRBaseServiceHelper("wtam_attconpushrecord").queryOriginalOne("id", qFilters, "createtime desc");
        if (null == dynamicObject) {
            return;
        }
        // The same record is read again, this time with the template and the template's
        // multi-valued scene field loaded.
        dynamicObject = new HRBaseServiceHelper("wtam_attconpushrecord").queryOne("msgtemplate,msgtemplate.msgscenevalue", dynamicObject.getLong("id"));
        MulBasedataDynamicObjectCollection mdy = (MulBasedataDynamicObjectCollection) dynamicObject.get("msgtemplate.msgscenevalue");
        // Only the first scene of the template is used, and both fields are set only when that
        // scene exists, so the template is never filled without a scene.
        if (WTCCollections.isNotEmpty(mdy)) {
            DynamicObject dy = mdy.get(0);
            if (null != dy) {
                // The scene goes first: its change clears the template, which is set after it.
                getModel().setValue("msgtplscene", dy.get("fbasedataid_id"));
                getModel().setValue("msgtemplate", WTCDynamicObjectUtils.getBaseDataId(dynamicObject, "msgtemplate"));
            }
        }
    }

    /**
     * 动态表单插件afterDoOperation事件,确认操作成功后推送并关闭当前页面
     *
     * @param args event args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Only a successful "confirm" does anything; failed results and other operation keys pass
        // through untouched.
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess()
                && "confirm".equals(args.getOperateKey())) {
            String confirmListPageId = this.getConfirmListPageId();
            // The permission check runs only when the opener passed its list page id; if that list
            // view's permission state differs from this popup's, nothing is pushed.
            if (WTCStringUtils.isNotEmpty(confirmListPageId)) {
                IFormView confirmListView = getView().getView(confirmListPageId);
                // 判断当前视图权限状态
                boolean auth = WTCPermUtils.isViewAuthChanged(confirmListView,
                        this.getView());
                if (auth) {
                    return;
                }
            }

            // The opener stores the selected row ids as JSON text, so they are parsed back into a
            // set here.
            Set<Long> ids = JSONObject.parseObject(String.valueOf(getView().getFormShowParameter().getCustomParams().get("selectedRowIds")), Set.class);

            AttConfirmRecordQueryParam attConfirmRecordQueryParam = new AttConfirmRecordQueryParam();
            attConfirmRecordQueryParam.setIds(ids);
            attConfirmRecordQueryParam.setQueryNotEffect(true);
            List<AttConfirmRecordModel> recordModels = AttConfirmQueryServiceImpl.getInstance().queryAttConfirmRecordModelList(attConfirmRecordQueryParam);
            // If none of the ids resolve to records, the method returns and the popup stays open
            // with no result sent to the parent.
            if (CollectionUtils.isEmpty(recordModels)) {
                return;
            }

            // Every record is marked as manually added before it is pushed.
            recordModels.forEach(recordModel-> recordModel.setPushDataSource(AttConRecordDataSourceEnum.MANUAL_ADD));
            DynamicObject dataEntity = getModel().getDataEntity();
            MsgPushModel msgPushModel = new MsgPushModel();
            // The scene and template ids are taken from this form, and the content and channel are
            // read through the template reference.
            msgPushModel.setMsgScene(WTCDynamicObjectUtils.getBaseDataId(dataEntity, "msgtplscene"));
            msgPushModel.setMsgTemplate(WTCDynamicObjectUtils.getBaseDataId(dataEntity, "msgtemplate"));
            msgPushModel.setMsgContent(dataEntity.getLocaleString("msgtemplate.msgtemplate"));
            msgPushModel.setMsgChannel(dataEntity.getString("msgtemplate.msgchannel"));

            AttConfirmRecordOpParam opParam = new AttConfirmRecordOpParam();
            opParam.setAttConfirmRecordModelList(recordModels);
            opParam.setMsgPushModel(msgPushModel);
            opParam.setOp(AttConfirmRecordOpEnum.PUSH);
            // The PUSH enum both selects the service from the factory and is set as the operation
            // on the parameter.
            AttConfirmRecordOpResult attConfirmRecordOpResult = AttConfirmServiceFactory.getInstance().getAttConfirmService(AttConfirmRecordOpEnum.PUSH).opAttConfirmRecord(opParam);

            final Boolean isHiddenSuccessTips = (Boolean) getView().getFormShowParameter().getCustomParam("isHiddenSuccessTips");
            // The opener can suppress the tip by passing isHiddenSuccessTips as true; null or
            // false shows the success notification on the parent and sends that action to the
            // parent's client.
            if (!Boolean.TRUE.equals(isHiddenSuccessTips)) {
                getView().getParentView().showSuccessNotification(AttConfirmKDString.getSuccessTips());
                getView().sendFormAction(getView().getParentView());
            }

            // The operation result is serialized to JSON for the parent's close callback before
            // the popup closes.
            getView().returnDataToParent(JSONObject.toJSONString(attConfirmRecordOpResult));
            getView().close();
        }
    }


    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Filtering the template picker is delegated to AttConfirmHelper, which is given the
        // template field, the scene number path and the scene field.
        AttConfirmHelper.getInstance().beforeF7Select(event, getModel(), getView(), "msgtemplate", "msgtplscene.number", "msgtplscene");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        // A template chosen for the previous scene may not belong to the new one, so it is cleared
        // whenever the scene changes.
        if ("msgtplscene".equals(name)) {
            getModel().setValue("msgtemplate", null);
        }
    }

    /**
     * Returns the opener's confirmListPageId, or an empty string when there are no custom params
     * or the key is absent; the caller treats an empty value as "skip the permission check".
     */
    private String getConfirmListPageId() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        if (WTCCollections.isNotEmpty(customParams)) {
            Object o = customParams.get("confirmListPageId");
            if (null != o) {
                return (String) o;
            }
        }
        return "";
    }
}
