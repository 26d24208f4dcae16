/*
 * Holds a country's name, area code and ISO code for phone-number entry; toString combines name
 * and area code for display, e.g. "France" and "+33" give "France (+33)".
 */
package elritec.apps.oneminute.friends;

public class Country {

  private String mName;
  private String mAreaCode;
  private String mIso;

  public Country(String name, String areaCode, String iso) {
    mName = name;
    mAreaCode = areaCode;
    mIso = iso;
  }

  public String getName() {
    return mName;
  }

  public void setName(String name) {
    mName = name;
  }

  public String getAreaCode() {
    return mAreaCode;
  }

  public void setAreaCode(String areaCode) {
    mAreaCode = areaCode;
  }

  public String getIso() {
    return mIso;
  }

  public void setIso(String iso) {
    mIso = iso;
  }

  @Override
  public String toString() {
    // Null fields print as "null" through string concatenation rather than throwing.
    return mName + " (" + mAreaCode + ")";
  }
}
