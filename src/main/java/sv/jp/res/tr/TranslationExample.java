package sv.jp.res.tr;

import sv.jp.sys.i18n.Translation;

/**
 * Example: takes the Turkish StringTable as a Translation and prints a few labels and a
 * country name/code lookup both ways.
 */
public class TranslationExample {

    public static void main(String[] args) {
        Translation tr = new StringTable();
        short[] ids = {96, 111, 118, 132, 133, 165};
        for (int i = 0; i < ids.length; i++) {
            System.out.println("label " + ids[i] + ": " + tr.getLabel(ids[i]));
        }
        String name = tr.getCountryName("TR");
        System.out.println("TR -> " + name);
        System.out.println(name + " -> " + tr.getCountryCode(name));
        System.out.println(tr.getCountryNames().length + " countries, first: " + tr.getCountryNames()[0]);
    }
}
