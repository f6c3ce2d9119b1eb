/*
 * Implements AccessRecordApi with seven final fields set once in the constructor. The constructor
 * rejects null for every field except user and ipAddress, throwing a NullPointerException whose
 * message names the field. The checks run in field order, so the first null among time,
 * contentType, contentId, contentIdViewUri and action is the one reported. equals and hashCode
 * cover all seven fields and treat two null users or IPs as equal, so equal instances behave
 * consistently as map keys and set members.
 */
package com.pelneto.accesslog.common.rest;

import javax.annotation.Nullable;

final class AutoValue_AccessRecordApi extends AccessRecordApi {

    private final String time;
    private final String user;
    private final String ipAddress;
    private final String contentType;
    private final String contentId;
    private final String contentIdViewUri;
    private final String action;

  AutoValue_AccessRecordApi(
      String time,
      @Nullable String user,
      @Nullable String ipAddress,
      String contentType,
      String contentId,
      String contentIdViewUri,
      String action) {

    // A null time fails here, before any field is assigned, so no half-built instance escapes.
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
    if (contentId == null) {
      throw new NullPointerException("Null contentId");
    }

    this.contentId = contentId;
    if (contentIdViewUri == null) {
      throw new NullPointerException("Null contentIdViewUri");
    }

    this.contentIdViewUri = contentIdViewUri;
    if (action == null) {
      throw new NullPointerException("Null action");
    }

    this.action = action;
  }

    @Override
  public String getTime() {
    return time;
  }

    @Nullable
  @Override
  public String getUser() {
    return user;
  }

    @Nullable
  @Override
  public String getIpAddress() {
    return ipAddress;
  }

    @Override
  public String getContentType() {
    return contentType;
  }

    @Override
  public String getContentId() {
    return contentId;
  }

    @Override
  public String getContentIdViewUri() {
    return contentIdViewUri;
  }

    @Override
  public String getAction() {
    return action;
  }

    @Override
  public String toString() {
    // A missing user or IP is printed as "null".
    return "AccessRecordApi{"
         + "time=" + time + ", "
         + "user=" + user + ", "
         + "ipAddress=" + ipAddress + ", "
         + "contentType=" + contentType + ", "
         + "contentId=" + contentId + ", "
         + "contentIdViewUri=" + contentIdViewUri + ", "
         + "action=" + action
        + "}";
  }

    @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AccessRecordApi) {
      AccessRecordApi that = (AccessRecordApi) o;
      // Reads the other side through its getters, so any AccessRecordApi implementation can
      // compare equal. user and ipAddress use null-safe comparison, while the other fields are
      // known to be non-null.
      return (this.time.equals(that.getTime()))
           && ((this.user == null) ? (that.getUser() == null) : this.user.equals(that.getUser()))
           && ((this.ipAddress == null) ? (that.getIpAddress() == null) : this.ipAddress.equals(that.getIpAddress()))
           && (this.contentType.equals(that.getContentType()))
           && (this.contentId.equals(that.getContentId()))
           && (this.contentIdViewUri.equals(that.getContentIdViewUri()))
           && (this.action.equals(that.getAction()));
    }
    return false;
  }

    @Override
  public int hashCode() {
    // Each field is mixed in by multiplying by 1000003 and then XOR-ing the field's hash (0 for
    // null), so field order affects the result. For example, swapping the contentType and
    // contentId values generally changes the hash. Overflow wraps according to Java int
    // arithmetic.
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
    h$ ^= contentId.hashCode();
    h$ *= 1000003;
    h$ ^= contentIdViewUri.hashCode();
    h$ *= 1000003;
    h$ ^= action.hashCode();
    return h$;
  }
}
