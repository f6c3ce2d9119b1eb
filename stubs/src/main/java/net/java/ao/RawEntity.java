// Stand-in for net.java.ao.RawEntity (Atlassian ActiveObjects), with only the members this plug-in uses.
package net.java.ao;

/**
 * An entity whose primary key is of type {@code K}. Project entities are interfaces; the
 * ActiveObjects implementation hands out objects that implement them.
 *
 * @param <K> the primary key type
 */
public interface RawEntity<K> {

    /** Writes the entity's changed values to its row. */
    void save();

    /** The entity manager that loaded or created this entity. */
    EntityManager getEntityManager();
}
