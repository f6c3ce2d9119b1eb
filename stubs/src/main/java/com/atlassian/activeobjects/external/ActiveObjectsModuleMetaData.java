// Stand-in for com.atlassian.activeobjects.external.ActiveObjectsModuleMetaData (Atlassian ActiveObjects plug-in API), with only the members this plug-in uses.
package com.atlassian.activeobjects.external;

import com.atlassian.activeobjects.spi.DatabaseType;

/**
 * Facts about the ActiveObjects database of a plug-in.
 */
public interface ActiveObjectsModuleMetaData {

    /** The kind of database the tables live in. */
    DatabaseType getDatabaseType();
}
