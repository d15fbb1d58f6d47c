/* Stand-in for the host platform: a report's filter panel; search runs the report's query as the search button does. */
package kd.bos.report.filter;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.mvc.report.ReportView;

public class ReportFilter extends Control {

    public ReportFilter(String key, IFormView view) {
        super(key, view);
    }

    public void search() {
        ((ReportView) view).search();
    }
}
