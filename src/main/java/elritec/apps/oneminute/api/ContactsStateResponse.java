/*
 * Splits contacts into two lists: candidates known only by name and phone number, and users that
 * also carry a numeric id and a handle.
 */
package elritec.apps.oneminute.api;

import java.util.List;

public class ContactsStateResponse {

    public static class Candidate {
        public String firstName;
        public String lastName;
        public String phoneNumber;
    }

    public static class Initiate {
        public long id;
        public String firstName;
        public String lastName;
        public String phoneNumber;
        public String handle;
    }

    public List<Candidate> contacts;

    public List<Initiate> users;

}
