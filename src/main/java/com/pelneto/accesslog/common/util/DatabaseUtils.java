/*
 * Decides from the Active Objects database type whether column names need escaping, and provides
 * string helpers for building lists of quoted values.
 */
package com.pelneto.accesslog.common.util;

import com.atlassian.activeobjects.spi.DatabaseType;
import com.pelneto.accesslog.common.ao.ActiveObjectsComponent;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

public class DatabaseUtils {

    private static final EnumSet<DatabaseType> COLUMN_ESCAPE_DB_LIST = EnumSet.of(DatabaseType.POSTGRESQL,
        DatabaseType.HSQL);

    private final ActiveObjectsComponent ao;

    public DatabaseUtils(ActiveObjectsComponent ao) {
        this.ao = ao;
    }

    public boolean isDbRequiresColumnEscaping() {
        return COLUMN_ESCAPE_DB_LIST.contains(ao.moduleMetaData().getDatabaseType());
    }

    /**
     * Values that differ only in case collapse into one, so ["a", "A"] gives {"A"}.
     */
    public static Set<String> toUpperCase(Collection<String> data){
        return data.stream()
                .map(String::toUpperCase)
                .collect(Collectors.toSet());
    }

    /**
     * Joins the values with quote-comma-quote, so [a, b] gives a', 'b and the outermost quotes are
     * not included.
     */
    public static String joinValues(Collection<String> data){
        return String.join("', '", data);
    }
}
