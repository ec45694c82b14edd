// Stand-in for the HR import framework's validator order: a custom validator runs before or after the standard ones.
package kd.hr.impt.common.enu;

public enum ValidatorOrderEnum {
    BEFORE,
    AFTER
}
