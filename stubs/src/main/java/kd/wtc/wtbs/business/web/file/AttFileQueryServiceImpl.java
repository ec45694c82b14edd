// Stand-in for the vendor's attendance-file query service: attendance files (wtp_attfilebase) by id.
package kd.wtc.wtbs.business.web.file;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class AttFileQueryServiceImpl {
    private static final AttFileQueryServiceImpl INSTANCE = new AttFileQueryServiceImpl();

    public static AttFileQueryServiceImpl getInstance() {
        return INSTANCE;
    }

    /** The files with these ids; dotted fields such as employee.id are read through the row. */
    public Collection<DynamicObject> queryAttFileByIds(String selectFields, List<Object> ids) {
        return Arrays.asList(new HRBaseServiceHelper("wtp_attfilebase").query(selectFields, new QFilter[] {new QFilter("id", "in", ids)}));
    }
}
