// Stand-in for the host platform's hyperlink listener: told of a click on a link cell.
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent evt);
}
