/* Stand-in for the host platform: listens for clicks on a hyperlink cell of a list. */
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent e);
}
