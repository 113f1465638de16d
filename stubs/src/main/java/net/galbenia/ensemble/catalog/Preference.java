/*
 * Stand-in for the platform's widget preference: a name and its value.
 */
package net.galbenia.ensemble.catalog;

public class Preference {

    private final String name;
    private final String value;

    public Preference(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
