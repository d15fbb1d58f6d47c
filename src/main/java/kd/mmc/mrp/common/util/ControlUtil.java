/*
 * Restores a field value without change handling: model and data package are both in init mode
 * around the write, then the field's view is refreshed. A null data package skips the write but
 * still refreshes.
 */
package kd.mmc.mrp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 控件工具
 */
public class ControlUtil {

    /**
     * 把字段值还原为旧值：在初始化状态下写回数据包，不再触发值改变事件，再刷新界面
     */
    public static void setOldValue(IFormView view, IDataModel model, DynamicObject dataEntity, String fieldKey,
            Object oldValue) {
        model.beginInit();
        if (dataEntity != null) {
            dataEntity.beginInit();
            dataEntity.set(fieldKey, oldValue);
            dataEntity.endInit();
        }
        model.endInit();
        view.updateView(fieldKey);
    }
}
