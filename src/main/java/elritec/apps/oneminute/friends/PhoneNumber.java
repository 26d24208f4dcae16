package elritec.apps.oneminute.friends;

/**
 * One phone number of a device contact, with the contact's display name.
 */
public class PhoneNumber {
    private final String name;
    private final String number;

    public PhoneNumber(String name, String number) {
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
