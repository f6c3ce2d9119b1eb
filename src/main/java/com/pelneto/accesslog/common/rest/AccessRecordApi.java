/*
 * Defines an immutable value type for one access record as sent over REST, with every field
 * already rendered as a string. create is the single factory and instantiates
 * AutoValue_AccessRecordApi. user and ipAddress may be null, and the other five fields must be
 * non-null. XmlAccessType.PROPERTY makes JAXB read the values through the getters.
 */
package com.pelneto.accesslog.common.rest;

import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.PROPERTY)
@AutoValue
public abstract class AccessRecordApi {
    public static AccessRecordApi create(String time, @Nullable String user, @Nullable String ipAddress,
                                         String contentType, String contentId, String contentIdViewUri,
                                         String action) {
        return new AutoValue_AccessRecordApi(time, user, ipAddress, contentType, contentId,
                contentIdViewUri, action);
    }

    public abstract String getTime();

    @Nullable
    public abstract String getUser();

    @Nullable
    public abstract String getIpAddress();

    public abstract String getContentType();

    public abstract String getContentId();

    public abstract String getContentIdViewUri();

    public abstract String getAction();
}
