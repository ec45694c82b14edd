// Stand-in for the HR import framework's validator set-up event: the validators to run, and the start page's ext params.
package kd.hr.impt.common.plugin;

import java.util.Map;

import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;

public class BeforeInitValidatorEventArgs {
    private final String extParams;
    private final Map<ValidatorEnum, AbstractValidateHandler> validators;

    public BeforeInitValidatorEventArgs(String extParams, Map<ValidatorEnum, AbstractValidateHandler> validators) {
        this.extParams = extParams;
        this.validators = validators;
    }

    public String getExtParams() {
        return extParams;
    }

    /** Puts a validator in the slot: a standard slot replaces that validator, CUSTOM_VALIDATOR adds one. */
    public void setValidator(ValidatorEnum slot, AbstractValidateHandler handler) {
        validators.put(slot, handler);
    }
}
