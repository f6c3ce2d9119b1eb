// Stand-in for com.atlassian.activeobjects.external.ActiveObjects (Atlassian ActiveObjects plug-in API), with only the members this plug-in uses.
package com.atlassian.activeobjects.external;

import com.atlassian.sal.api.transaction.TransactionCallback;

import java.util.Map;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.java.ao.RawEntity;

/**
 * The plug-in's access to its ActiveObjects tables. These are exactly the 22 methods that
 * ActiveObjectsComponent's anonymous class overrides; a method added here must be {@code default}.
 * None of them declares a checked exception.
 */
public interface ActiveObjects {

    /** Creates or updates the tables of the given entity types. */
    @SuppressWarnings("unchecked")
    void migrate(Class<? extends RawEntity<?>>... entities);

    /** Like {@link #migrate}, but may also drop tables and columns that are not declared any more. */
    @SuppressWarnings("unchecked")
    void migrateDestructively(Class<? extends RawEntity<?>>... entities);

    /** Drops every cached value of every entity. */
    void flushAll();

    /** Drops the cached values of the given entities. */
    void flush(RawEntity<?>... entities);

    /** The entities with the given keys. */
    @SuppressWarnings("unchecked")
    <T extends RawEntity<K>, K> T[] get(Class<T> type, K... keys);

    /** The entity with the given key, or null. */
    <T extends RawEntity<K>, K> T get(Class<T> type, K key);

    /** Inserts a row with the given column values (none: all NULL) and returns its entity. */
    <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params);

    /** Inserts a row whose columns are the map's keys (column names) and returns its entity. */
    <T extends RawEntity<K>, K> T create(Class<T> type, Map<String, Object> params);

    /** Deletes the rows of the given entities. */
    void delete(RawEntity<?>... entities);

    /** Deletes the rows that match the WHERE criteria and returns how many were deleted. */
    <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters);

    /** Every entity of the type. */
    <T extends RawEntity<K>, K> T[] find(Class<T> type);

    /** The entities that match the WHERE criteria. */
    <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters);

    /** The entities that the query selects. */
    <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query);

    /** The entities that the query selects, its key taken from the named field. */
    <T extends RawEntity<K>, K> T[] find(Class<T> type, String field, Query query);

    /**
     * The entities whose keys the raw SQL returns in the column {@code keyField}; their other
     * values are loaded when asked for.
     */
    <T extends RawEntity<K>, K> T[] findWithSQL(Class<T> type, String keyField, String sql, Object... parameters);

    /** Passes every entity of the type to the callback, one row at a time. */
    <T extends RawEntity<K>, K> void stream(Class<T> type, EntityStreamCallback<T, K> streamCallback);

    /**
     * Passes each entity the query selects to the callback, one row at a time; getters of columns
     * outside the select list still answer.
     */
    <T extends RawEntity<K>, K> void stream(Class<T> type, Query query, EntityStreamCallback<T, K> streamCallback);

    /** The number of rows of the type. */
    <K> int count(Class<? extends RawEntity<K>> type);

    /** The number of rows that match the WHERE criteria. */
    <K> int count(Class<? extends RawEntity<K>> type, String criteria, Object... parameters);

    /** The number of rows the query selects (its limit and offset aside). */
    <K> int count(Class<? extends RawEntity<K>> type, Query query);

    /** Runs the callback in one transaction and returns its result. */
    <T> T executeInTransaction(TransactionCallback<T> callback);

    /** Facts about the database behind these tables. */
    ActiveObjectsModuleMetaData moduleMetaData();
}
