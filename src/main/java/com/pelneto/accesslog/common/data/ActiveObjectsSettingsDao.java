/*
 * Stores settings as key/value rows of SettingsEntity through ActiveObjects, turning typed values
 * into text and back with caller-supplied functions. Every operation finds its row through
 * getEntity, which looks the key up inside a transaction. set updates that row or creates one, and
 * remove deletes it. The plain get and set overloads delegate to the typed ones with an identity
 * or toString conversion.
 */
package com.pelneto.accesslog.common.data;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.pelneto.accesslog.common.util.FormattingLogger;

import java.util.function.Function;

import javax.annotation.Nullable;

import net.java.ao.Query;

public class ActiveObjectsSettingsDao implements SettingsDao {

    private static final FormattingLogger log = FormattingLogger.getLogger(ActiveObjectsSettingsDao.class);

    private final ActiveObjects ao;
    private final TransactionTemplate transactionTemplate;

    public ActiveObjectsSettingsDao(ActiveObjects ao, TransactionTemplate transactionTemplate) {
        this.ao = ao;
        this.transactionTemplate = transactionTemplate;
    }

    @Override
    public @Nullable
    String get(String key) {
        return get(key, s -> s);
    }

    @Override
    public @Nullable
    <T> T get(String key, Function<String, T> parser) {
        // A missing row and a row whose value is null both give null without calling the parser,
        // so parsers only see non-null text.
        SettingsEntity entity = getEntity(key);

        return entity != null && entity.getValue() != null
                ? parser.apply(entity.getValue())
                : null;
    }

    @Override
    public <T> void set(String key, T value, Function<T, String> toStringMethod) {
        // Lookup, creation and save share one transaction: a key without a row gets a new one, and
        // an existing row is overwritten in place.
        transactionTemplate.execute(() -> {
            SettingsEntity entity = getEntity(key);

            if (entity == null) {
                entity = ao.create(SettingsEntity.class);
            }

            entity.setKey(key);
            entity.setValue(value == null ? null : toStringMethod.apply(value));

            entity.save();

            return null;
        });
    }

    /**
     * Converts with the object's own toString; a null value never reaches that lambda because the
     * typed set stores null directly.
     */
    @Override
    public void set(String key, Object value) {
        set(key, value, o -> value.toString());
    }

    private @Nullable
    SettingsEntity getEntity(String key) {
        SettingsEntity[] entities = transactionTemplate.execute(() ->
                ao.find(SettingsEntity.class, Query.select().where("KEY = ?", key))
        );

        // If a key has duplicate rows, a warning is logged and the first returned row is used; the
        // extra rows stay in place.
        if (entities.length == 0) {
            return null;
        } else {
            if (entities.length > 1) {
                log.warn("Multiple values stored for key " + key);
            }
            return entities[0];
        }
    }

    @Override
    public void remove(String key) {
        SettingsEntity entity = getEntity(key);

        if (entity != null) {
            transactionTemplate.execute(() -> {
                ao.delete(entity);
                return null;
            });
        }
    }
}
