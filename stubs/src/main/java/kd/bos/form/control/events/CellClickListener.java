/* Stand-in for the host platform: hears clicks on the cells of a list. */
package kd.bos.form.control.events;

public interface CellClickListener {

    void cellClick(CellClickEvent e);

    void cellDoubleClick(CellClickEvent e);
}
