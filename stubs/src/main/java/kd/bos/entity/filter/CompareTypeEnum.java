// Stand-in for the platform's filter compare types; a filter panel names a compare type by its id.
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    EQUAL("67"), NOTEQUAL("83"), GREATER("17"), LESS("37"), BETWEEN("100"),
    TODAY("2"), YESTERDAY("3"), TOMORROW("4"), THISWEEK("5"), LASTWEEK("6"), NEXTWEEK("7"),
    THISMONTH("8"), LASTMONTH("9"), NEXTMONTH("10"), LASTONEMONTH("11"), LASTTHREEMONTH("12"),
    FUTUREONEMONTH("13"), FUTURETHREEMONTH("14"), THISQUARTER("15"), LASTQUARTER("16"), NEXTQUARTER("18"),
    THISYEAR("19"), LASTYEAR("20"), NEXTYEAR("21");

    private final String id;

    CompareTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** The compare type with that id, or null for an unknown id. */
    public static CompareTypeEnum createCompareTypeEnum(String compareId) {
        for (CompareTypeEnum type : values()) {
            if (type.id.equals(compareId)) {
                return type;
            }
        }
        return null;
    }
}
