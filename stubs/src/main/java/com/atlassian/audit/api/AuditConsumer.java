// Stand-in for com.atlassian.audit.api.AuditConsumer (Atlassian Audit API), with only the members this plug-in uses.
package com.atlassian.audit.api;

import com.atlassian.audit.entity.AuditEntity;

import java.util.List;

/**
 * Takes audit entries into the host's audit log. The plug-in calls {@code accept(List)} by
 * reflection on the runtime class, so an implementation must be a public class.
 */
public interface AuditConsumer {

    /** Records the entries. */
    void accept(List<AuditEntity> entities);
}
