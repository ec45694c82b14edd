/*
 * Supplies the change-history list of a business trip bill. Rows are sorted by id in ascending order,
 * the first is labelled as the original bill and the others as numbered changes, and the page is
 * then reversed so the newest comes first.
 */
package kd.wtc.wtam.formplugin.web.busitripbill;

import java.util.Collections;
import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mvc.list.ListDataProvider;

/**
 * @Description 出差变更列表Provider
 */
public class BusiTripListChangeProvider extends ListDataProvider {

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        rows.getDynamicObjectType().registerProperty("changeinfo", String.class, "", false);
        rows.sort(Comparator.comparing(dy -> dy.getLong("id")));
        for (int i = 0; i < rows.size(); i++) {
            String content = ResManager.loadKDString("第{0}次变更", "BusiTripListChangeProvider_0", "wtc-wtam-formplugin", new Object[]{i});
            if (i == 0) {
                content = ResManager.loadKDString("原单信息", "BusiTripListChangeProvider_1", "wtc-wtam-formplugin", new Object[0]);
            }
            rows.get(i).set("changeinfo", content);
        }
        Collections.reverse(rows);
        return rows;
    }
}
