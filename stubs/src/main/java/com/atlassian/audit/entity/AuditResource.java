// Stand-in for com.atlassian.audit.entity.AuditResource (Atlassian Audit API), with only the members this plug-in uses.
package com.atlassian.audit.entity;

import java.util.Objects;

/**
 * An object an audited event affected: its name and type.
 */
public final class AuditResource {
    private final String name;
    private final String type;

    private AuditResource(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public static Builder builder(String name, String type) {
        return new Builder(name, type);
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AuditResource && Objects.equals(name, ((AuditResource) o).name)
                && Objects.equals(type, ((AuditResource) o).type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, type);
    }

    @Override
    public String toString() {
        return "AuditResource{name=" + name + ", type=" + type + "}";
    }

    /** Collects a resource's values. */
    public static final class Builder {
        private final String name;
        private final String type;

        private Builder(String name, String type) {
            this.name = name;
            this.type = type;
        }

        public AuditResource build() {
            return new AuditResource(name, type);
        }
    }
}
