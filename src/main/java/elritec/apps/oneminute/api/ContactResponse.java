/*
 * Lists contacts, each with an id, phone number, handle and following flag.
 */
package elritec.apps.oneminute.api;

import java.util.List;

public class ContactResponse {

    public static class Item {
        public String id;
        public String phoneNumber;
        public boolean following;
        public String handle;
    }

    public List<Item> contacts;
}
