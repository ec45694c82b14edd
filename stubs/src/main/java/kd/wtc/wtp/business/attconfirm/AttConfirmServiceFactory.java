// Stand-in for the vendor's factory of attendance-confirmation operation services.
package kd.wtc.wtp.business.attconfirm;

import kd.wtc.wtp.business.attconfirm.impl.AttConfirmOpServiceImpl;
import kd.wtc.wtp.common.enums.attconfirm.AttConfirmRecordOpEnum;

public final class AttConfirmServiceFactory {
    private static final AttConfirmServiceFactory INSTANCE = new AttConfirmServiceFactory();

    public static AttConfirmServiceFactory getInstance() {
        return INSTANCE;
    }

    /** The service of the operation. */
    public IAttConfirmOpService getAttConfirmService(AttConfirmRecordOpEnum op) {
        return new AttConfirmOpServiceImpl(op);
    }
}
