// Stand-in for com.atlassian.audit.entity.AuditAttribute (Atlassian Audit API), with only the members this plug-in uses.
package com.atlassian.audit.entity;

import java.util.Objects;

/**
 * An extra name/value pair attached to an audit entry.
 */
public final class AuditAttribute {
    private final String name;
    private final String value;

    public AuditAttribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AuditAttribute && Objects.equals(name, ((AuditAttribute) o).name)
                && Objects.equals(value, ((AuditAttribute) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value);
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
