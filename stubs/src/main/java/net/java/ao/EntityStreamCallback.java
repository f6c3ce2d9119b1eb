// Stand-in for net.java.ao.EntityStreamCallback (Atlassian ActiveObjects), with only the members this plug-in uses.
package net.java.ao;

/**
 * Receives the entities of a streamed query one row at a time.
 *
 * @param <T> the entity type
 * @param <K> the entity's primary key type
 */
@FunctionalInterface
public interface EntityStreamCallback<T extends RawEntity<K>, K> {

    /** Called once for each row read, in the query's order. */
    void onRowRead(T t);
}
