/* Stand-in for the host platform: an operation of a form (a button's action), known by its key and name. */
package kd.bos.form.operate;

import kd.bos.dataentity.entity.LocaleString;

public class FormOperate {

    private final String operateKey;
    private final LocaleString operateName;

    public FormOperate(String operateKey, LocaleString operateName) {
        this.operateKey = operateKey;
        this.operateName = operateName;
    }

    public LocaleString getOperateName() {
        return operateName;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
