/*
 * Wraps an ActiveObjects instance so that every data call first asks allowActiveObjectsAccess().
 * When the gate returns false, the call never touches the database and a neutral result comes back
 * instead. Each wrapper method checks the gate and then delegates one-to-one to the wrapped
 * instance. activeObjects() exposes the same gated methods behind the ActiveObjects interface, so
 * callers typed against that interface pass through the gate too. The gate always passes here;
 * UpgradeAwareActiveObjects overrides it to block access until upgrades are complete.
 */
package com.pelneto.accesslog.common.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsModuleMetaData;
import com.atlassian.sal.api.transaction.TransactionCallback;

import java.lang.reflect.Array;
import java.util.Map;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.java.ao.RawEntity;

public class ActiveObjectsComponent
{
    /**
     * The real Active Objects service, reached only after the gate passes.
     */
    private final ActiveObjects ao;

    public ActiveObjectsComponent(ActiveObjects ao) {
        this.ao = ao;
    }

    /**
     * Gate checked by every wrapper method before it delegates; returning false turns each call
     * into a no-op with a neutral result. Subclasses block database access by overriding it.
     */
    public boolean allowActiveObjectsAccess() { return true; }

    /**
     * Builds a new view on each call. The view holds no state of its own and routes every
     * interface method through this component, so the gate and any subclass override of it still
     * apply.
     */
    public ActiveObjects activeObjects() {
        // Captured explicitly because, inside the anonymous class, an unqualified call such as
        // migrate(classes) would resolve to the anonymous class's own override and recurse
        // forever.
        final ActiveObjectsComponent commonAo = this;
        return new ActiveObjects() {

            @Override
            public void migrate(Class<? extends RawEntity<?>>... classes) {
                commonAo.migrate(classes);
            }

            @Override
            public void migrateDestructively(Class<? extends RawEntity<?>>... classes) {
                commonAo.migrateDestructively(classes);
            }

            @Override
            public void flushAll() {
                commonAo.flushAll();
            }

            @Override
            public void flush(RawEntity<?>... entities) {
                commonAo.flush(entities);
            }

            @Override
            public <T extends RawEntity<K>, K> T[] get(Class<T> type, K... keys) {
                return commonAo.get(type, keys);
            }

            @Override
            public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
                return commonAo.get(type, key);
            }

            @Override
            public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
                return commonAo.create(type, params);
            }

            @Override
            public <T extends RawEntity<K>, K> T create(Class<T> type, Map<String, Object> params) {
                return commonAo.create(type, params);
            }

            @Override
            public void delete(RawEntity<?>... entities) {
                commonAo.delete(entities);
            }

            @Override
            public <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
                return commonAo.deleteWithSQL(type, criteria, parameters);
            }

            @Override
            public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
                return commonAo.find(type);
            }

            @Override
            public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters) {
                return commonAo.find(type, criteria, parameters);
            }

            @Override
            public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
                return commonAo.find(type, query);
            }

            @Override
            public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Query query) {
                return commonAo.find(type, criteria, query);
            }

            @Override
            public <T extends RawEntity<K>, K> T[] findWithSQL(Class<T> type, String keyField, String sql, Object... parameters) {
                return commonAo.findWithSQL(type, keyField, sql, parameters);
            }

            @Override
            public <T extends RawEntity<K>, K> void stream(Class<T> type, EntityStreamCallback<T, K> callback) {
                commonAo.stream(type, callback);
            }

            @Override
            public <T extends RawEntity<K>, K> void stream(Class<T> type, Query query, EntityStreamCallback<T, K> callback) {
                commonAo.stream(type, query, callback);
            }

            @Override
            public <K> int count(Class<? extends RawEntity<K>> type) {
                return commonAo.count(type);
            }

            @Override
            public <K> int count(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
                return commonAo.count(type, criteria, parameters);
            }

            @Override
            public <K> int count(Class<? extends RawEntity<K>> type, Query query) {
                return commonAo.count(type, query);
            }

            @Override
            public <T> T executeInTransaction(TransactionCallback<T> callback) {
                return commonAo.executeInTransaction(callback);
            }

            @Override
            public ActiveObjectsModuleMetaData moduleMetaData() {
                return commonAo.moduleMetaData();
            }
        };
    }

    /**
     * When blocked, no schema change is made and no error is raised.
     */
    public void migrate(Class<? extends RawEntity<?>>... classes) {
        if(!allowActiveObjectsAccess()) return;
        ao.migrate(classes);
    }

    public void migrateDestructively(Class<? extends RawEntity<?>>... classes) {
        if(!allowActiveObjectsAccess()) return;
        ao.migrateDestructively(classes);
    }

    public void flushAll() {
        if(!allowActiveObjectsAccess()) return;
        ao.flushAll();
    }

    public void flush(RawEntity<?>... entities) {
        if(!allowActiveObjectsAccess()) return;
        ao.flush(entities);
    }

    /**
     * Multi-result methods return a zero-length array of the entity type when blocked rather than
     * null, so callers can iterate without a null check.
     */
    public <T extends RawEntity<K>, K> T[] get(Class<T> type, K... keys) {
        if(!allowActiveObjectsAccess()) return emptyArray(type);
        return ao.get(type, keys);
    }

    /**
     * Single-entity lookups and both create overloads return null when blocked; in the create case
     * no row is inserted.
     */
    public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
        if(!allowActiveObjectsAccess()) return null;
        return ao.get(type, key);
    }

    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... parameters) {
        if(!allowActiveObjectsAccess()) return null;
        return ao.create(type, parameters);
    }

    public <T extends RawEntity<K>, K> T create(Class<T> type, Map<String, Object> parameters) {
        if(!allowActiveObjectsAccess()) return null;
        return ao.create(type, parameters);
    }

    public void delete(RawEntity<?>... entities) {
        if(!allowActiveObjectsAccess()) return;
        ao.delete(entities);
    }

    /**
     * A blocked delete reports 0 rows, the same as criteria that matched nothing.
     */
    public <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
        if(!allowActiveObjectsAccess()) return 0;
        return ao.deleteWithSQL(type, criteria, parameters);
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        if(!allowActiveObjectsAccess()) return emptyArray(type);
        return ao.find(type);
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters) {
        if(!allowActiveObjectsAccess()) return emptyArray(type);
        return ao.find(type, criteria, parameters);
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        if(!allowActiveObjectsAccess()) return emptyArray(type);
        return ao.find(type, query);
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Query query) {
        if(!allowActiveObjectsAccess()) return emptyArray(type);
        return ao.find(type, criteria, query);
    }

    public <T extends RawEntity<K>, K> T[] findWithSQL(Class<T> type, String keyField, String sql, Object... parameters) {
        if(!allowActiveObjectsAccess()) return emptyArray(type);
        return ao.findWithSQL(type, keyField, sql, parameters);
    }

    /**
     * When blocked the callback is never invoked, so the consumer sees the same thing as for an
     * empty table.
     */
    public <T extends RawEntity<K>, K> void stream(Class<T> type, EntityStreamCallback<T, K> callback) {
        if(!allowActiveObjectsAccess()) return;
        ao.stream(type, callback);
    }

    public <T extends RawEntity<K>, K> void stream(Class<T> type, Query query, EntityStreamCallback<T, K> callback) {
        if(!allowActiveObjectsAccess()) return;
        ao.stream(type, query, callback);
    }

    /**
     * Counts report 0 when blocked, the same as for an empty table.
     */
    public <K> int count(Class<? extends RawEntity<K>> type) {
        if(!allowActiveObjectsAccess()) return 0;
        return ao.count(type);
    }

    public <K> int count(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
        if(!allowActiveObjectsAccess()) return 0;
        return ao.count(type, criteria, parameters);
    }

    public <K> int count(Class<? extends RawEntity<K>> type, Query query) {
        if(!allowActiveObjectsAccess()) return 0;
        return ao.count(type, query);
    }

    /**
     * When blocked the callback is not run at all, so its writes are dropped and the null result
     * looks the same as a callback that returned null.
     */
    public <T> T executeInTransaction(TransactionCallback<T> tTransactionCallback) {
        if(!allowActiveObjectsAccess()) return null;
        return ao.executeInTransaction(tTransactionCallback);
    }

    /**
     * Module metadata is gated too and is null when blocked.
     */
    public ActiveObjectsModuleMetaData moduleMetaData() {
        if(!allowActiveObjectsAccess()) return null;
        return ao.moduleMetaData();
    }

    /**
     * Array.newInstance builds a typed zero-length array, which new T[0] cannot do under erasure;
     * for AccessRecordEntity.class it yields an AccessRecordEntity[] of length 0. The unchecked
     * cast matches the runtime component type.
     */
    private <T> T[] emptyArray(Class<T> type) {
        return (T[]) Array.newInstance(type, 0);
    }
}
