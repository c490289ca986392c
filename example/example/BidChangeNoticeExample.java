/*
 * Saves each row before any later row links to it, and saves the change bill before the event is
 * built, because the event carries that bill's primary key as a string. The same event object is
 * then passed to both plug-in calls.
 */
package example;

import java.util.Collections;

import kd.bos.bec.model.EntityEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.src.common.event.SrcBidChangeSendMsg;

/**
 * The host's part of the bid-change notice: it stores a project with two invited suppliers (each
 * with a business partner and an admin user), raises the event on a change bill of that project,
 * hands it to the plug-in, and prints the recipients and the link.
 */
public class BidChangeNoticeExample {

    public static void main(String[] args) {
        DynamicObject project = save("src_project", "name", "Office chairs 2027");
        // Runs for 5001 and 5002, so two sets of partner, pur_supuser, supplier and invitation
        // rows are made, each value going into the user field.
        for (long adminUser = 5001L; adminUser <= 5002L; adminUser++) {
            DynamicObject partner = save("bd_bizpartner", "name", "partner of user " + adminUser);
            save("pur_supuser", "bizpartner", partner, "user", adminUser, "isadmin", true, "enable", "1");
            DynamicObject supplier = save("bd_supplier", "bizpartner", partner);
            save("src_bidopensupplier", "billid", project, "supplier", supplier, "isinvite", "1");
        }
        DynamicObject change = save("src_bidchange", "project", project);

        EntityEvent event = new EntityEvent("src_bidchange", "audit",
                Collections.singletonList(change.getPkValue().toString()), "[]");
        SrcBidChangeSendMsg plugin = new SrcBidChangeSendMsg();
        System.out.println("recipients: " + plugin.calculateUserIds(event));
        System.out.println("link: " + plugin.buildBillUrl(event));
    }

    /**
     * Values are read two at a time as key, value pairs. An odd count throws
     * ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException. The saved row
     * itself is returned so later rows can link to it.
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {row});
        return row;
    }
}
