// Stand-in for the vendor's enum name bridge: the text of an attendance-confirmation enum value.
package kd.wtc.wtp.common.enums.attconfirm;

import kd.bos.dataentity.resource.ResManager;

public final class AttConfirmEnumName {
    private final String text;
    private final String resId;

    AttConfirmEnumName(String text, String resId) {
        this.text = text;
        this.resId = resId;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, resId, "wtc-wtp-common");
    }
}
