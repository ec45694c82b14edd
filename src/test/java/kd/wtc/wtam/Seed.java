package kd.wtc.wtam;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Rows the tests seed through the same helpers the code reads with: an org, an employee, a file, a trip type. */
public final class Seed {
    public DynamicObject org;
    public DynamicObject employee;
    public DynamicObject file;
    public DynamicObject tripType;

    /** A fresh host with one employee (the current user) holding an audited attendance file, and a day trip type. */
    public static Seed standard() {
        Host.reset();
        Seed s = new Seed();
        s.org = row("bos_org", "number", "ORG-1", "name", "Head office");
        s.employee = row("hrpi_employee", "number", "E001", "name", "Zhang San", "userid", 1L);
        s.file = file(s.employee, s.org, "E001");
        s.tripType = row("wtbd_traveltype", "number", "T01", "name", "Domestic", "enable", "1", "unit", "A");
        return s;
    }

    /** An audited, current attendance file valid from 2020 on; its boid is its own id. */
    public static DynamicObject file(DynamicObject employee, DynamicObject org, String personNum) {
        DynamicObject file = row("wtp_attfilebase", "number", "AF-" + personNum, "name", employee.getString("name"),
                "personnum", personNum, "employee", employee.getPkValue(), "org", org.getPkValue(), "status", "C",
                "enable", "1", "iscurrentversion", true, "startdate", date("2020-01-01"), "enddate", date("2999-12-31"));
        file.set("boid", file.getPkValue());
        new HRBaseServiceHelper("wtp_attfilebase").saveOne(file);
        return file;
    }

    /** Saves a new row of the entity with the given field/value pairs. */
    public static DynamicObject row(String entity, Object... values) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject row = helper.generateEmptyDynamicObject();
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        helper.saveOne(row);
        return row;
    }

    public static Date date(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
