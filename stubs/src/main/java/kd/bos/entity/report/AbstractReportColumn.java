/* Stand-in for the host platform: a column of a report list, with its caption. */
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.format.FormatObject;

public abstract class AbstractReportColumn {

    private LocaleString caption;
    private FormatObject userFormat;

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setUserFormat(FormatObject userFormat) {
        this.userFormat = userFormat;
    }
}
