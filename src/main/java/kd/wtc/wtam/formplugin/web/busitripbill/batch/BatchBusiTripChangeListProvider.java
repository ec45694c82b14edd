/*
 * Supplies the change-history list of a batch trip bill. Rows are sorted by id in ascending order,
 * the first is labelled as the original bill and the others as numbered changes, and the page is
 * then reversed so the newest comes first.
 */
package kd.wtc.wtam.formplugin.web.busitripbill.batch;

import java.util.Collections;
import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mvc.list.ListDataProvider;

/**
 * @Description 批量出差变更列表Provider
 */
public class BatchBusiTripChangeListProvider extends ListDataProvider {

    @Override
    public DynamicObjectCollection getData(int start, int limit) {

        DynamicObjectCollection rows = super.getData(start, limit);
        // Registered before the empty check so the "changeinfo" column exists even when there are
        // no rows.
        rows.getDynamicObjectType().registerProperty("changeinfo", String.class, "", false);
        if (rows.isEmpty()) {
            return rows;
        }
        rows.sort(Comparator.comparing(dy -> dy.getLong("id")));
        for(int i = 0 ; i < rows.size(); i++){
            DynamicObject row = rows.get(i);
            // Numbers restart on every page. For example, ids 5, 9 and 12 get "original", change 1
            // and change 2, and come back in the order 12, 9, 5.
            String content =ResManager.loadKDString("第{0}次变更", "BatchBusiTripChangeListProvider_0", "wtc-wtam-formplugin", new Object[]{i});
            if(i == 0){
                content = ResManager.loadKDString("原单信息", "BatchBusiTripChangeListProvider_1", "wtc-wtam-formplugin", new Object[0]);
            }
            row.set("changeinfo", content);
        }
        Collections.reverse(rows);
        return rows;
    }


}
