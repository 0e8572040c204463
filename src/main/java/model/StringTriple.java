/*
 * Immutable model of three strings; constructor arguments fill key, value and extra in that order.
 */
package model;

public final class StringTriple extends ModelBase {

    public final String extra;
    public final String key;
    public final String value;


    public StringTriple(String str, String str2, String str3) {

        super();
        this.key = str;
        this.value = str2;
        this.extra = str3;
    }
}
