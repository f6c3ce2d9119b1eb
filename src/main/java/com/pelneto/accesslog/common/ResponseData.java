/*
 * Immutable AutoValue record of an HTTP response's status, optional body and headers, built only
 * through create.
 */
package com.pelneto.accesslog.common;

import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableListMultimap;

import javax.annotation.Nullable;

@AutoValue
public abstract class ResponseData {
  public static ResponseData create(
    int status, String body, ImmutableListMultimap<String, String> headers) {
    return new AutoValue_ResponseData(status, body, headers);
  }

  public abstract int getStatus();

  public abstract @Nullable String getBody();

  public abstract ImmutableListMultimap<String, String> getHeaders();
}
