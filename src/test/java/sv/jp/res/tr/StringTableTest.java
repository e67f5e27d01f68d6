/*
 * Checks the StringTable translation: labels looked up by short id, and country codes and names
 * mapped in both directions.
 */
package sv.jp.res.tr;

import static org.junit.Assert.*;

import org.junit.Test;
import sv.jp.sys.i18n.Translation;

public class StringTableTest {

    private final Translation tr = new StringTable();

    @Test
    public void labelsByIdAndCountriesBothWays() {
        assertEquals("Rota planlama 1", tr.getLabel((short) 96));
        assertEquals("Hedef", tr.getLabel((short) 118));
        assertEquals("MN2200", tr.getLabel((short) 255));
        assertEquals("Türkiye", tr.getCountryName("TR"));
        assertEquals("GB", tr.getCountryCode("İngiltere"));
        String[] names = tr.getCountryNames();
        // Every listed name must map to a code and back to the same name, so names and codes pair
        // up one to one.
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], tr.getCountryName(tr.getCountryCode(names[i])));
        }
    }

    @Test
    public void unknownCodeOrNameGivesNull() {
        assertNull(tr.getCountryName("XX"));
        // Without the dotted capital İ the name is not found, so name lookup is exact.
        assertNull(tr.getCountryCode("Ingiltere"));
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void idPastTheEndThrows() {
        // Id 255 works above, while 256 must throw the array bound exception rather than return
        // null.
        tr.getLabel((short) 256);
    }
}
