/*
 * Immutable id/text pair with optional text, exposed to JAXB through its getters.
 */
package com.pelneto.accesslog.common;

import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.PROPERTY)
@AutoValue
public abstract class DataOption {
    public abstract String getId();

    @Nullable
    public abstract String getText();

    /**
     * Only text is marked nullable; id is expected to be present.
     */
    public static DataOption create(String id, @Nullable String text) {
        return new AutoValue_DataOption(id, text);
    }
}
