/* Stand-in for the host platform: a leaf column of a list, as an export reads it. */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public interface IColumn {

    String getFieldKey();

    LocaleString getCaption();

    LocaleString getWidth();

    boolean isHide();

    boolean isPicture();
}
