/*
 * Helpers shared by the mobile trip and trip-change pages. setNotDoubleClick guards a control
 * against a quick second tap: the time of each tap is kept in the page cache per control key, since
 * plug-in instances do not live from one request to the next.
 */
package kd.wtc.wtam.formplugin.mob.busitripbill.change.common;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * 移动端公共工具类
 */
public final class CommonUtils {

    /**
     * 两次点击的最小间隔（毫秒）
     */
    private static final long CLICK_INTERVAL = 1000L;

    private CommonUtils() {
    }

    /**
     * 防止重复点击
     * Returns true when this tap on key repeats one made less than a second ago (the caller then
     * ignores it); otherwise records the tap and returns false. Each key is tracked on its own.
     */
    public static boolean setNotDoubleClick(IFormView view, String key) {
        IPageCache pageCache = view.getPageCache();
        String cacheKey = "notDoubleClick_" + key;
        long now = System.currentTimeMillis();
        String last = pageCache.get(cacheKey);
        if (last != null && now - Long.parseLong(last) < CLICK_INTERVAL) {
            return true;
        }
        pageCache.put(cacheKey, String.valueOf(now));
        return false;
    }
}
