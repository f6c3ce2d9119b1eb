// Stand-in for com.atlassian.activeobjects.spi.DatabaseType (Atlassian ActiveObjects SPI), with only the constants used here.
package com.atlassian.activeobjects.spi;

/**
 * The kind of database behind ActiveObjects. POSTGRESQL and HSQL are the ones the plug-in tests
 * for; H2 is the one the stand-in ActiveObjects runs on.
 */
public enum DatabaseType {
    H2,
    HSQL,
    POSTGRESQL
}
