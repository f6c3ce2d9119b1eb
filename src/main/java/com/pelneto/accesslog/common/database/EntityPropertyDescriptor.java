package com.pelneto.accesslog.common.database;

import net.java.ao.Entity;

/**
 * Extracts information from ActiveObject entity
 * @param <T> – type of property value
 * @param <E> – type of entity
 *
 */
public interface EntityPropertyDescriptor<T, E extends Entity> {

    /**
     * Column searched. It is also compared against the provider's property-name constants.
     */
    String propertyName();

    /**
     * Reads that column's value from one entity.
     */
    T getProperty(E entity);
}
