// Stand-in for the vendor's operation service on attendance-confirmation records.
package kd.wtc.wtp.business.attconfirm;

import kd.wtc.wtp.common.model.attconfirm.AttConfirmRecordOpParam;
import kd.wtc.wtp.common.model.attconfirm.AttConfirmRecordOpResult;

public interface IAttConfirmOpService {
    AttConfirmRecordOpResult opAttConfirmRecord(AttConfirmRecordOpParam param);
}
