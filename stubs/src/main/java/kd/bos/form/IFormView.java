/* Stand-in for the host platform: the view of an opened form, which shows what the plug-ins ask for. */
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    String getPageId();

    FormShowParameter getFormShowParameter();

    /** The form that opened this one, null for a form the user opened. */
    IFormView getParentView();

    IDataModel getModel();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    <T> T getService(Class<T> type);

    void showTipNotification(String text);

    void showErrorNotification(String text);

    void showSuccessNotification(String text);

    void showForm(FormShowParameter parameter);

    /** Runs an operation as its button does: beforeDoOperation, the operation, afterDoOperation. */
    void invokeOperation(String operateKey);

    void setEnable(Boolean enable, String... keys);

    void setVisible(Boolean visible, String... keys);

    /** Shows why an operation run from code failed. */
    void showOperationResult(OperationResult result);

    /** The data the form hands its parent when it closes. */
    void returnDataToParent(Object data);

    void updateView(String key);

    void download(String url);

    /** Closes the form: its plug-ins get beforeClosed. */
    void close();

    void showLoading(LocaleString text);

    void hideLoading();

    void showProgressLoading(LocaleString text, int percent);

    /** A message box with its details. */
    void showMessage(String message, String detail, MessageTypes type);

    /** A question whose answer goes back to the plug-ins. */
    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    /** A message box whose answer goes back to the plug-ins. */
    void showMessage(String message, MessageTypes type, ConfirmCallBackListener listener);
}
