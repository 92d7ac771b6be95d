package com.pelnono.platform.util;

/**
 * A name paired with a value, such as a relative file name and its <code>File</code>, or a
 * message argument name and its text. Pairs sort by name (case-sensitive <code>String</code>
 * order) and are equal when both name and value are equal.
 */
public class NameValue implements Comparable {

    private String name;
    private Object value;

    /**
     * Creates a pair.
     *
     * @param name  the name
     * @param value the value (may be null)
     */
    public NameValue(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Replaces the name.
     *
     * @param name the new name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the value
     */
    public Object getValue() {
        return value;
    }

    /**
     * Compares the names, case-sensitively.
     *
     * @param o another <code>NameValue</code>
     * @return a negative number, zero or a positive number as this name sorts before, with or
     *         after the other's
     */
    public int compareTo(Object o) {
        return name.compareTo(((NameValue) o).name);
    }

    /**
     * @return true if <code>o</code> is a <code>NameValue</code> with an equal name and value
     */
    public boolean equals(Object o) {
        if (!(o instanceof NameValue)) {
            return false;
        }
        NameValue other = (NameValue) o;
        return (name == null ? other.name == null : name.equals(other.name))
                && (value == null ? other.value == null : value.equals(other.value));
    }

    /**
     * @return a hash code from the name and the value
     */
    public int hashCode() {
        return (name == null ? 0 : name.hashCode()) * 31 + (value == null ? 0 : value.hashCode());
    }
}
