package sv.jp.sys.i18n;

/**
 * A translation table of the application: labels by ID, and the country names of its language
 * paired with their country codes.
 */
public interface Translation {

    /** The label with this ID. */
    String getLabel(short ID);

    /** The country names, in the order callers list them. */
    String[] getCountryNames();

    /** The name of the country with this code, or null. */
    String getCountryName(String code);

    /** The code of the country with this name, or null. */
    String getCountryCode(String name);
}
