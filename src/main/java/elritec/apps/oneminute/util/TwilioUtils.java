/*
 * Holds a fixed table of countries, each given as a display name, a dialing prefix and a lowercase
 * two-letter code. getSupportedCountries hands out that same array.
 */
package elritec.apps.oneminute.util;

import elritec.apps.oneminute.friends.Country;

public class TwilioUtils {

    /**
     * Entries are sorted by name. A name can repeat with different prefixes: the Dominican
     * Republic appears three times and Puerto Rico twice. A prefix can also repeat, since Canada
     * and the United States share +1, so neither a name nor a prefix alone picks out exactly one
     * entry.
     */
    public static final Country[] SUPPORTED_COUNTRIES = {
            new Country("Australia", "+61", "au"),
            new Country("Austria", "+43", "at"),
            new Country("Bahrain", "+973", "bh"),
            new Country("Belgium", "+32", "be"),
            new Country("Brazil", "+55", "br"),
            new Country("Bulgaria", "+359", "bg"),
            new Country("Canada", "+1", "ca"),
            new Country("Cyprus", "+357", "cy"),
            new Country("Czech Republic", "+420", "cz"),
            new Country("Denmark", "+45", "dk"),
            new Country("Dominican Republic", "+1809", "do"),
            new Country("Dominican Republic", "+1829", "do"),
            new Country("Dominican Republic", "+1849", "do"),
            new Country("El Salvador", "+503", "sv"),
            new Country("Estonia", "+372", "ee"),
            new Country("Finland", "+358", "fi"),
            new Country("France", "+33", "fr"),
            new Country("Germany", "+49", "de"),
            new Country("Greece", "+30", "gr"),
            new Country("Hong Kong", "+852", "hk"),
            new Country("Ireland", "+353", "ie"),
            new Country("Israel", "+972", "il"),
            new Country("Italy", "+39", "it"),
            new Country("Japan", "+81", "jp"),
            new Country("Latvia", "+371", "lv"),
            new Country("Lithuania", "+370", "lt"),
            new Country("Luxembourg", "+352", "lu"),
            new Country("Malta", "+356", "mt"),
            new Country("Mexico", "+52", "mx"),
            new Country("Netherlands", "+31", "nl"),
            new Country("New Zealand", "+64", "nz"),
            new Country("Peru", "+51", "pe"),
            new Country("Poland", "+48", "pl"),
            new Country("Portugal", "+351", "pt"),
            new Country("Puerto Rico", "+1787", "pr"),
            new Country("Puerto Rico", "+1939", "pr"),
            new Country("Romania", "+40", "ro"),
            new Country("Slovakia", "+421", "sk"),
            new Country("South Africa", "+27", "za"),
            new Country("Spain", "+34", "es"),
            new Country("Sweden", "+46", "se"),
            new Country("Switzerland", "+41", "ch"),
            new Country("Ukraine", "+380", "ua"),
            new Country("United Kingdom", "+44", "gb"),
            new Country("United States", "+1", "us")
    };

    public static Country[] getSupportedCountries() {
        // Returns the shared array itself, so writing into the returned array changes the table
        // for every other caller.
        return SUPPORTED_COUNTRIES;
    }

}
