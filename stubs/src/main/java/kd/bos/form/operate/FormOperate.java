// Stand-in for the platform's form operation object handed to operation events.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey, String operateType) {
        super(operateKey, operateType);
    }
}
