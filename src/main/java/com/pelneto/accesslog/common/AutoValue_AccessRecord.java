/*
 * Concrete immutable value behind AccessRecord, reached through its create factories. A null time,
 * contentType, contentDisplayName or action makes the constructor throw NullPointerException
 * naming that field, while user, ipAddress, contentId and urlPath may be null. equals, hashCode
 * and toString all cover the same eight fields, so equal records also hash alike and can serve as
 * map keys or set members.
 */
package com.pelneto.accesslog.common;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

final class AutoValue_AccessRecord extends AccessRecord {

  private final DateTime time;

  private final String user;

  private final String ipAddress;

  private final ContentType contentType;

  private final String contentId;

  private final String contentDisplayName;

  private final Action action;

  private final String urlPath;

  AutoValue_AccessRecord(
      DateTime time,
      @Nullable String user,
      @Nullable String ipAddress,
      ContentType contentType,
      @Nullable String contentId,
      String contentDisplayName,
      Action action,
      @Nullable String urlPath) {
    // Checks run in field order, so when several required values are null, the message names the
    // earliest one.
    if (time == null) {
      throw new NullPointerException("Null time");
    }
    this.time = time;
    this.user = user;
    this.ipAddress = ipAddress;
    if (contentType == null) {
      throw new NullPointerException("Null contentType");
    }
    this.contentType = contentType;
    this.contentId = contentId;
    if (contentDisplayName == null) {
      throw new NullPointerException("Null contentDisplayName");
    }
    this.contentDisplayName = contentDisplayName;
    if (action == null) {
      throw new NullPointerException("Null action");
    }
    this.action = action;
    this.urlPath = urlPath;
  }

  @Override
  public DateTime getTime() {
    return time;
  }

  @Override
  @Nullable
  public String getUser() {
    return user;
  }

  @Override
  @Nullable
  public String getIpAddress() {
    return ipAddress;
  }

  @Override
  public ContentType getContentType() {
    return contentType;
  }

  @Override
  @Nullable
  public String getContentId() {
    return contentId;
  }

  @Override
  public String getContentDisplayName() {
    return contentDisplayName;
  }

  @Override
  public Action getAction() {
    return action;
  }

  @Override
  @Nullable
  public String getUrlPath() {
    return urlPath;
  }

  @Override
  public String toString() {
    return "AccessRecord{"
         + "time=" + time + ", "
         + "user=" + user + ", "
         + "ipAddress=" + ipAddress + ", "
         + "contentType=" + contentType + ", "
         + "contentId=" + contentId + ", "
         + "contentDisplayName=" + contentDisplayName + ", "
         + "action=" + action + ", "
         + "urlPath=" + urlPath
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any AccessRecord and compares through its getters, so another subclass holding the
    // same values counts as equal.
    if (o instanceof AccessRecord) {
      AccessRecord that = (AccessRecord) o;
      // Nullable fields treat null and null as equal. Required fields call equals directly, which
      // the constructor checks make safe from NullPointerException.
      return (this.time.equals(that.getTime()))
           && (this.user == null ? that.getUser() == null : this.user.equals(that.getUser()))
           && (this.ipAddress == null ? that.getIpAddress() == null : this.ipAddress.equals(that.getIpAddress()))
           && (this.contentType.equals(that.getContentType()))
           && (this.contentId == null ? that.getContentId() == null : this.contentId.equals(that.getContentId()))
           && (this.contentDisplayName.equals(that.getContentDisplayName()))
           && (this.action.equals(that.getAction()))
           && (this.urlPath == null ? that.getUrlPath() == null : this.urlPath.equals(that.getUrlPath()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds fields in declaration order: multiply by the prime 1000003, then XOR in the field's
    // hash, using 0 for a null field. Int overflow wraps silently, and because order matters,
    // swapping two field values usually changes the result.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= time.hashCode();
    h$ *= 1000003;
    h$ ^= (user == null) ? 0 : user.hashCode();
    h$ *= 1000003;
    h$ ^= (ipAddress == null) ? 0 : ipAddress.hashCode();
    h$ *= 1000003;
    h$ ^= contentType.hashCode();
    h$ *= 1000003;
    h$ ^= (contentId == null) ? 0 : contentId.hashCode();
    h$ *= 1000003;
    h$ ^= contentDisplayName.hashCode();
    h$ *= 1000003;
    h$ ^= action.hashCode();
    h$ *= 1000003;
    h$ ^= (urlPath == null) ? 0 : urlPath.hashCode();
    return h$;
  }

}
