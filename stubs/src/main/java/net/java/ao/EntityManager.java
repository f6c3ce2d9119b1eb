// Stand-in for net.java.ao.EntityManager (Atlassian ActiveObjects), with only the members this plug-in uses.
package net.java.ao;

import net.java.ao.schema.TableNameConverter;

/**
 * The object that maps entity types to tables. (In ActiveObjects it is a class; here it is an
 * interface that the ActiveObjects implementation provides.)
 */
public interface EntityManager {

    /** Gives the physical table name of each entity type. */
    TableNameConverter getTableNameConverter();
}
