/*
 * Renders an access record as one readable line, resolving the user to a name through UserUtils
 * and listing time, IP address, content fields and the action by name.
 */
package com.pelneto.accesslog.common;

import com.pelneto.accesslog.common.util.FormattingUtils;
import com.pelneto.accesslog.common.util.MoreObjects;
import com.pelneto.accesslog.common.util.UserUtils;

public class SimpleAccessRecordFormatter implements AccessRecordFormatter {
  private final UserUtils userUtils;

  public SimpleAccessRecordFormatter(UserUtils userUtils) {
    this.userUtils = userUtils;
  }

  @Override
  public String format(AccessRecord record) {
    // Labels the output with the AccessRecord class rather than this formatter; a null action
    // would make name() throw.
    return MoreObjects.toStringHelper(AccessRecord.class)
            .add("time", FormattingUtils.formatTime(record.getTime()))
            .add("user", userUtils.getUserNameOrUnknown(record.getUser()))
            .add("ipAddress", record.getIpAddress())
            .add("contentType", record.getContentType())
            .add("contentId", record.getContentId())
            .add("contentDisplayName", record.getContentDisplayName())
            .add("action", record.getAction().name())
            .toString();
  }
}
