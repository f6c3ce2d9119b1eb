// Stand-in for net.java.ao.Entity (Atlassian ActiveObjects), with only the members this plug-in uses.
package net.java.ao;

/**
 * An entity with the implicit auto-increment integer primary key column {@code ID}.
 */
public interface Entity extends RawEntity<Integer> {

    /** The value of the {@code ID} column. */
    int getID();
}
