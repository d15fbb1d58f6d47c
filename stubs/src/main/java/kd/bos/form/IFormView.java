/* Stand-in for the host platform: the view of an opened form, which shows what the plug-ins ask for. */
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    String getPageId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    void showTipNotification(String text);

    void showForm(FormShowParameter parameter);

    void download(String url);

    void showLoading(LocaleString text);

    void hideLoading();
}
