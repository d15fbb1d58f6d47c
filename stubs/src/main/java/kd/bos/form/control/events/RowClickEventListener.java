/* Stand-in for the host platform: hears clicks on the rows of a list or entry; every event has a default. */
package kd.bos.form.control.events;

public interface RowClickEventListener {
}
