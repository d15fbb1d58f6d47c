/*
 * Form plugin for editing a kit-completeness priority. In add-new mode it copies the order id,
 * entry id and bill entity from the caller's custom parameters into the new record. After the save
 * operation it hands the priority value back to the parent view and closes the form.
 */
package kd.mmc.mrp.report.cpstrack;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 齐套优先级维护：新增时带入单据、分录及单据实体；保存后把优先级返回给打开它的报表并关闭
 */
public class CpsPriorityEditPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // Only add-new mode is prefilled; opening an existing record keeps its stored values.
        if (parameter.getStatus() == OperationStatus.ADDNEW) {
            this.getModel().setValue("orderid", parameter.getCustomParam("orderid"));
            this.getModel().setValue("orderentryid", parameter.getCustomParam("orderentryid"));
            this.getModel().setValue("billentity", parameter.getCustomParam("billentity"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // The operation key is compared against the literal, so a null key simply does nothing.
        if ("save".equals(e.getOperateKey())) {
            this.getView().returnDataToParent(this.getModel().getValue("priority"));
            this.getView().close();
        }
    }
}
