// Stand-in for net.java.ao.schema.TableNameConverter (Atlassian ActiveObjects), with only the members this plug-in uses.
package net.java.ao.schema;

import net.java.ao.RawEntity;

/**
 * Maps an entity type to the name of its table.
 */
public interface TableNameConverter {

    /** The real physical table name of the given entity type, as it can be used in raw SQL. */
    String getName(Class<? extends RawEntity<?>> clazz);
}
