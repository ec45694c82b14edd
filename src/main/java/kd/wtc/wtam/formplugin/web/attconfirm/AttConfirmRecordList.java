/*
 * Backs the attendance confirmation record list. It limits the list to the organizations the user
 * may see and, when the list is opened with a centerIds parameter, to those record ids. It also
 * opens an attendance file detail from the file-version hyperlink. After a successful gen, push or
 * viewdetail operation it opens a modal form; when that form closes, the list refreshes and any
 * operation result the form returned as JSON is shown in the wtam_attconopresult form. Rollback
 * and proxy first ask for confirmation, and confirmCallBack then runs the operation on the
 * selected rows, refreshes the list and shows the result the same way. Callback ids and form ids
 * are reused as action ids, so the strings used when a callback is created must match those
 * checked when it is dispatched.
 */
package kd.wtc.wtam.formplugin.web.attconfirm;

import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.wtc.wtbs.business.auth.WTCBizDataPermissionServiceImpl;
import kd.wtc.wtbs.business.web.file.AttFileBusiness;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtp.business.attconfirm.AttConfirmHelper;
import kd.wtc.wtp.business.attconfirm.AttConfirmServiceFactory;
import kd.wtc.wtp.business.attconfirm.impl.AttConfirmQueryServiceImpl;
import kd.wtc.wtp.common.enums.attconfirm.AttConRecordStatusEnum;
import kd.wtc.wtp.common.enums.attconfirm.AttConRecordTypeEnum;
import kd.wtc.wtp.common.enums.attconfirm.AttConfirmDataStatusEnum;
import kd.wtc.wtp.common.enums.attconfirm.AttConfirmRecordOpEnum;
import kd.wtc.wtp.common.kdstring.AttConfirmKDString;
import kd.wtc.wtp.common.model.attconfirm.AttConfirmRecordModel;
import kd.wtc.wtp.common.model.attconfirm.AttConfirmRecordOpParam;
import kd.wtc.wtp.common.model.attconfirm.AttConfirmRecordOpResult;
import kd.wtc.wtp.common.model.attconfirm.AttConfirmRecordQueryParam;

public final class AttConfirmRecordList extends HRDataBaseList {
	@Override
	public void setFilter(SetFilterEvent filterEvent) {
		// The org filter is added whenever the user lacks all-org permission, so a user with no
		// permitted org sees no record. With permission for all orgs or a null result, no org
		// filter is added.
		List<QFilter> qFilters = filterEvent.getQFilters();
		HasPermOrgResult allPermOrgs = WTCBizDataPermissionServiceImpl.getInstance().getAllPermOrgs("wtam",
				"wtam_attconrecord");
		if (allPermOrgs != null && !allPermOrgs.hasAllOrgPerm()) {
			QFilter selfApplyOrgQFilter = new QFilter("attfileversion.org", "in", allPermOrgs.getHasPermOrgs());
			qFilters.add(selfApplyOrgQFilter);
		}
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// centerIds is read as a JSON array string, so "[101,102]" becomes ids 101 and 102. The
		// list is then limited to those ids, on top of any org filter added above.
		if (customParams.containsKey("centerIds")) {
			List<Long> centerIds = JSONObject.parseArray(String.valueOf(customParams.get("centerIds")), Long.class);
			filterEvent.getQFilters().add(new QFilter("id", "in", centerIds));
		}
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		// When the list is opened for specific centerIds, the common filter columns lose their
		// default values so that a preset default cannot hide some of the requested records.
		if (this.getView().getFormShowParameter().getCustomParams().containsKey("centerIds")) {
			args.getCommonFilterColumns().forEach(column -> column.setDefaultValue(null));
		}
	}

	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// In lookup mode the hyperlink keeps its default handling.
		if (((ListShowParameter) this.getView().getFormShowParameter()).isLookUp()) {
			return;
		}
		if (HRStringUtils.equals("attfileversion_textname", args.getHyperLinkClickEvent().getFieldName())) {
			// Cancels the default hyperlink handling so that only the attendance file detail form
			// opens.
			args.setCancel(true);
			IListView listView = (IListView) this.getView();
			AttConfirmRecordQueryParam attConfirmRecordQueryParam = new AttConfirmRecordQueryParam();
			// A null or zero focus primary key means there is no row to look up, so nothing opens.
			if (listView.getFocusRowPkId() != null && !listView.getFocusRowPkId().equals(0L)) {
				attConfirmRecordQueryParam.setIds(Sets.newHashSet((Long) listView.getFocusRowPkId()));
				// Records that are not yet effective are included, so the focused row is found
				// whatever its data status.
				attConfirmRecordQueryParam.setQueryNotEffect(true);
				List<AttConfirmRecordModel> attConfirmRecordModelList = AttConfirmQueryServiceImpl.getInstance().queryAttConfirmRecordModelList(attConfirmRecordQueryParam);
				// The query is by the single focused id; if it returns no record, no detail form
				// is shown.
				Optional<Long> any = attConfirmRecordModelList.stream().map(AttConfirmRecordModel::getAttFileVersion).findAny();
				if (any.isPresent()) {
					Long fileId = any.get();
					AttFileBusiness.showAttFileDetailForm(this.getView(), this, "attfileversion_textname", fileId);
				}
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		// Forms and confirmations open only when the operation reported success; a null result or
		// a failure leaves the view unchanged.
		if (afterDoOperationEventArgs.getOperationResult() != null
				&& afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			String operateKey = afterDoOperationEventArgs.getOperateKey();
			switch (operateKey) {
				case "gen":
					// The form id doubles as the close callback action id, which closedCallBack
					// matches in order to show the returned result.
					this.getView().showForm(getFormShowParameter("wtam_attconfirmrecordgen"));
					break;
				case "rollback":
					// The callback id "rollback" must match the check in confirmCallBack; the
					// operation itself runs only after the user answers Yes.
					this.getView().showConfirm(AttConfirmKDString.getRollBackConfirmTips(),
							MessageBoxOptions.OKCancel, new ConfirmCallBackListener("rollback", this));
					break;
				case "proxy":
					this.getView().showConfirm(AttConfirmKDString.getProxyConfirmTips(),
							MessageBoxOptions.OKCancel, new ConfirmCallBackListener("proxy", this));
					break;
				case "push":
					FormShowParameter pushGenParameter = getFormShowParameter("wtam_attconpushrecordgen");
					ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
					// Primary keys are cast to Long, and duplicates collapse in the set.
					Set<Long> ids = selectedRows.stream().map(row -> (Long) row.getPrimaryKeyValue())
							.collect(Collectors.toSet());
					// Returns without opening the push form when the selected records cannot be
					// found or mix record types.
					if (!check(ids)) {
						return;
					}
					String idsJson = JSONObject.toJSONString(ids);
					pushGenParameter.setCustomParam("selectedRowIds", idsJson);
					pushGenParameter.setCustomParam("confirmListPageId", this.getView().getPageId());
					pushGenParameter.setCustomParam("isHiddenSuccessTips", Boolean.TRUE);
					this.getView().showForm(pushGenParameter);
					break;
				case "viewdetail":
					FormShowParameter detailParameter = getFormShowParameter("wtam_attconfirmbill");
					detailParameter.setCustomParam("source", "detail");
					// The focused row's primary key is passed as attConfirmBillId, with source set
					// to detail.
					detailParameter.setCustomParam("attConfirmBillId", getFocusRowPkId());
					detailParameter.setParentPageId(this.getView().getPageId());
					detailParameter.setCustomParam("confirmListPageId", this.getView().getPageId());
					this.getView().showForm(detailParameter);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Validates a push selection by reloading the records, including non-effective ones, and
	 * returns false with no message when none are found. Only effective records in GEN or SEND
	 * status contribute their type. If those types number more than one, for example one by-day
	 * and one by-period record, an error notification is shown and false is returned. A selection
	 * in which no record qualifies yields true.
	 */
	private boolean check(Set<Long> ids) {
		AttConfirmRecordQueryParam attConfirmRecordQueryParam = new AttConfirmRecordQueryParam();
		attConfirmRecordQueryParam.setIds(ids);
		attConfirmRecordQueryParam.setQueryNotEffect(true);
		List<AttConfirmRecordModel> recordModels = AttConfirmQueryServiceImpl
				.getInstance().queryAttConfirmRecordModelList(attConfirmRecordQueryParam);
		if (CollectionUtils.isEmpty(recordModels)) {
			return false;
		}
		Set<AttConRecordTypeEnum> typeSets = new HashSet<>(2);
		for (AttConfirmRecordModel recordModel : recordModels) {
			if (AttConfirmDataStatusEnum.EFFECT == recordModel.getDataStatus() && (AttConRecordStatusEnum.GEN == recordModel.getStatus() ||
					AttConRecordStatusEnum.SEND == recordModel.getStatus())) {
				AttConRecordTypeEnum type = recordModel.getType();
				typeSets.add(type);
			}
		}
		if (typeSets.size() > 1) {
			String errorNotification = ResManager.loadKDString("不可同时推送按天和按期间的考勤确认单，请重新选择。", "AttConfirmRecordList_1", "wtc-wtam-formplugin");
			this.getView().showErrorNotification(errorNotification);
			return false;
		}
		return true;
	}

	/**
	 * Builds a modal form parameter whose close callback is this plugin with the form id as action
	 * id, so closedCallBack can tell which form closed.
	 */
	private FormShowParameter getFormShowParameter(String formId) {
		FormShowParameter gen = new FormShowParameter();
		OpenStyle openStyle = new OpenStyle();
		openStyle.setShowType(ShowType.Modal);
		gen.setOpenStyle(openStyle);
		gen.setParentPageId(this.getView().getPageId());
		gen.setFormId(formId);
		gen.setCloseCallBack(new CloseCallBack(this, formId));
		return gen;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		String callBackId = event.getCallBackId();
		// Only a Yes answer runs the operation; Cancel or any other callback id does nothing.
		if ("rollback".equals(callBackId) && MessageBoxResult.Yes == event.getResult()) {
			rollBackAndProxyOp(AttConfirmRecordOpEnum.ROLLBACK);
		} else if ("proxy".equals(callBackId) && MessageBoxResult.Yes == event.getResult()) {
			rollBackAndProxyOp(AttConfirmRecordOpEnum.PROXY);
		}
	}

	/**
	 * Runs the given operation, rollback or proxy, on every selected row through the service the
	 * factory returns for that operation. The list is refreshed before the result form is shown,
	 * so the list already reflects the new state when the result appears.
	 */
	private void rollBackAndProxyOp(AttConfirmRecordOpEnum proxy) {
		ListSelectedRowCollection rollBackSelectedRows = ((IListView) this.getView()).getSelectedRows();
		Set<Long> ids = rollBackSelectedRows.stream().map(row -> (Long) row.getPrimaryKeyValue())
				.collect(Collectors.toSet());
		AttConfirmRecordOpParam opParam = new AttConfirmRecordOpParam();
		opParam.setAttConfirmRecordIds(ids);
		opParam.setOp(proxy);
		AttConfirmRecordOpResult result = AttConfirmServiceFactory.getInstance()
				.getAttConfirmService(proxy).opAttConfirmRecord(opParam);
		this.getView().invokeOperation("refresh");
		AttConfirmHelper.getInstance().genShowAttConfirmOpResult(result, this,
				this.getView(), "wtam_attconopresult");
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		// The list refreshes on every close, even when the closed form returned nothing.
		this.getView().invokeOperation("refresh");
		Object returnData = event.getReturnData();
		if (returnData == null) {
			return;
		}
		String actionId = event.getActionId();
		// Return data from these three forms is parsed as a JSON AttConfirmRecordOpResult; data
		// from any other action id is ignored.
		if ("wtam_attconfirmrecordgen".equals(actionId) || "wtam_attconfirmbill".equals(actionId) || "wtam_attconpushrecordgen".equals(actionId)) {
			AttConfirmRecordOpResult opResult = JSONObject.parseObject(
					String.valueOf(returnData), AttConfirmRecordOpResult.class);
			AttConfirmHelper.getInstance().genShowAttConfirmOpResult(opResult, this,
					this.getView(), "wtam_attconopresult");
		}
	}
}
