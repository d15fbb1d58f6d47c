/*
 * Base class for report form plugins that listen for F7 selection, with an empty default hook.
 * algoKey holds the runtime subclass name.
 */
package kd.mmc.mrp.report.plananalysis;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * MRP报表表单插件基类：子类把自身注册为基础资料F7监听，并以类名作为数据集标识
 */
public abstract class AbstractMRPRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    protected String algoKey = this.getClass().getName();

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
    }
}
