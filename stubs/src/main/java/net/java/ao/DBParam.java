// Stand-in for net.java.ao.DBParam (Atlassian ActiveObjects), with only the members this plug-in uses.
package net.java.ao;

/**
 * A column value given to {@code ActiveObjects.create}: a field (column) name and its value.
 */
public class DBParam {
    private final String field;
    private final Object value;

    public DBParam(String field, Object value) {
        this.field = field;
        this.value = value;
    }

    /** The column name. */
    public String getField() {
        return field;
    }

    /** The value for that column; may be null. */
    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return field + "=" + value;
    }
}
