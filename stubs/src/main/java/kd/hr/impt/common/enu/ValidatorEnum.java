// Stand-in for the HR import framework's validator slots: the standard field validator and the plug-in's own.
package kd.hr.impt.common.enu;

public enum ValidatorEnum {
    /** standard: every value fits its field and every base-data reference exists */
    FIELD_VALIDATOR,
    /** a plug-in's own validator, run before or after the standard ones by its role */
    CUSTOM_VALIDATOR
}
