/* Stand-in for the host platform: an operation of a form (a button's action), known by its key. */
package kd.bos.form.operate;

public class FormOperate {

    private final String operateKey;

    public FormOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
