/*
 * Decides, after the change form binds its data, which cells of each trip entry row stay editable,
 * and blocks taps on that row's flex containers to match. setEntryEnable loads the original trip
 * bill behind the change rows. It then asks BustripEntityCheckService for a matching change set
 * per row and locks either the fields that set does not allow or the whole row. The per-row lists
 * of blocked container keys are kept in map and mirrored as JSON in the page cache under
 * customMap. beforeClick reads that JSON back before it decides whether to cancel a tap.
 */
package kd.wtc.wtam.formplugin.mob.busitripbill.change.common;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.web.applybill.service.BustripEntityCheckService;
import kd.wtc.wtbs.common.enums.ApplyBillCheckEnum;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.util.WTCCollections;

/**
 * <p>
 * 出差单变更编辑页票据单多次变更可编辑性控制
 * </p>
 *
 */
public final class MobBusiChangeEnableEditPlugin extends AbstractMobFormPlugin {

    /**
     * 不能变更的字段
     */
    private Map<String, List<String>> map = new NullableConcurrentHashMap<>(4);


    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Only these four containers raise beforeClick, and their keys are the values compared
        // against the per-row lists.
        this.addClickListeners("startdateflex", "enddateflex", "flexbusitriptype", "flextraveltool");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 设置分录整行是否可编辑
        setEntryEnable();
    }

    private void setEntryEnable() {
        //变更单的分录
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        //员工ID
        Long attFileBo = this.getModel().getDataEntity().getLong("attfile.id");
        // i is the card row index and advances once per change entry row, so change rows and the
        // card rows of entryentity1 are matched by position.
        int i=0;
        //出差单的分录
        CardEntry cardEntry = this.getView().getControl("entryentity1");
        Set<Long> parentEntryIds = entryEntity.stream()
                .map(e -> e.getLong("entryparentid"))
                .collect(Collectors.toSet());
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtam_busitripbill");
        // One trip bill is loaded, found through any entry whose id is among the change rows'
        // entryparentid values; if none matches, dynamicObject is null and no row is locked.
        DynamicObject dynamicObject = helper.loadDynamicObject(new QFilter("entryentity.id", "in", parentEntryIds));

        String appId = BillCommonService.getInstance().getAuthAppIdForFormPlugin(this.getView());
        UnifyBillApplyAttr applyAttr = new UnifyBillApplyAttr(appId,this.getView().getEntityId());
        applyAttr.setEntityNumber(this.getView().getEntityId());
        applyAttr.setOpKey("save");
        // The check context is built for the save operation on this form's entity, with the loaded
        // bill attached.
        applyAttr.setBillDys(WTCCollections.modifiableList(dynamicObject));

        //校验变更前后是否一致
        if (Objects.nonNull(dynamicObject)) {

            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
            // Original entries are indexed by id; if an id repeats, the later entry wins.
            Map<Long, DynamicObject> collect = dynamicObjectCollection.stream()
                    .collect(Collectors.toMap(
                            e -> e.getLong("id"),
                            e -> e,
                            (v1, v2) -> v2
                    ));
            for (DynamicObject entryRow : entryEntity) {
                long entryParentId = entryRow.getLong("entryparentid");
                // The original entry pointed to by this row's entryparentid is checked; a non-null
                // change set locks only what that set does not allow, otherwise the whole row is
                // locked.
                BustripEntityCheckService billCommonCheckHelper = BustripEntityCheckService.createService(attFileBo, ApplyBillCheckEnum.BUSTRIP,
                        collect.get(entryParentId), false ,applyAttr);
                DynamicObject matchChangeSet = billCommonCheckHelper.getMatchChangeSet();
                boolean isMatch = Objects.nonNull(matchChangeSet);
                if (isMatch) {
                    lockEntryByChangeSet(cardEntry, i, matchChangeSet);
                } else {
                    lockEntryRow(cardEntry, i);
                }
                i++;
            }
        }
    }


    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // map is restored from the page cache because setEntryEnable stores it there; after JSON
        // parsing its keys are row indexes as strings, such as "0".
        String customMap = this.getPageCache().get("customMap");
        if(HRStringUtils.isNotEmpty(customMap)){
            this.map = SerializationUtils.fromJsonString(customMap,Map.class);
        }
        //点击了分录元素
        Container source = (Container)evt.getSource();
        String key = source.getKey();
        CardEntry entryGrid = this.getControl("entryentity1");
        // The focused card row selects the blocked list. Example: with {"1":
        // ["non","flextraveltool"]} and row 1 focused, tapping flextraveltool is cancelled while
        // startdateflex goes through; a row with no list, such as one locked by lockEntryRow,
        // cancels every tap.
        int focusRow = entryGrid.getEntryState().getFocusRow();
        List<String> list = this.map.get(String.valueOf(focusRow));
        if(!CollectionUtils.isEmpty(list)){
            evt.setCancel(list.contains(key));
        }else{
            evt.setCancel(true);
        }
    }
    /**
     * 根据变更单的分录,锁定对应的行
     * @param cardEntry
     * @param i
     * @param matchChangeSet
     */
    private void lockEntryByChangeSet(CardEntry cardEntry,  int i,DynamicObject matchChangeSet) {
        //变更出差类型
        boolean istypechange = matchChangeSet.getBoolean("istypechange");
        //变更交通工具
        boolean isvehicle = matchChangeSet.getBoolean("isvehicle");
        //变更目的地
        boolean isdestination = matchChangeSet.getBoolean("isdestination");
        //不可编辑条目
        List<String> cannotEditItem = new ArrayList<>(4);
        // The placeholder keeps the list non-empty, so beforeClick lets through taps not named in
        // it instead of cancelling every tap for a row that has a change set.
        cannotEditItem.add("non");
        //变更出差类型
        if (!istypechange) {
            cardEntry.setChildEnable(false, i, new String[]{"busitriptype"});
            cannotEditItem.add("flexbusitriptype");
        }
        //变更交通工具
        if (!isvehicle) {
            // When the change set does not allow a vehicle change, the traveltool cell is disabled
            // and taps on its container are blocked as well.
            cardEntry.setChildEnable(false, i, new String[]{"traveltool"});
            cannotEditItem.add("flextraveltool");
        }
        //变更目的地
        if (!isdestination) {
            // Destination cells are only disabled; no container key is added, since no container
            // for them is registered for clicks.
            cardEntry.setChildEnable(false, i, new String[]{"from", "to"});
        }
        this.map.put(String.valueOf(i),cannotEditItem);
        // The whole map is rewritten to the page cache after each row, so beforeClick sees every
        // row recorded so far.
        this.getPageCache().put("customMap", SerializationUtils.toJsonString(this.map));
    }
    /**
     * 变更前后其他项目修改前后不一致, 锁定分录该行所有字段
     * @param cardEntry
     */
    private void lockEntryRow(CardEntry cardEntry, int i) {
        //其他项目修改前后不一致, 锁定分录该行所有字段
        cardEntry.setChildEnable(false, i, new String[]{
                "busitriptype", "flexbusitriptype",
                "startdate","startdatestr","startdateflex",
                "enddate","enddatestr","enddateflex",
                "from", "to",
                "traveltool", "flextraveltool",
                "tripresontex",});
    }


}
