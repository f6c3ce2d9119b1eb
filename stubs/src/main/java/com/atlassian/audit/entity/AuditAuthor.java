// Stand-in for com.atlassian.audit.entity.AuditAuthor (Atlassian Audit API), with only the members this plug-in uses.
package com.atlassian.audit.entity;

import java.util.Objects;

/**
 * Who caused an audited event: id, display name and author type.
 */
public final class AuditAuthor {
    private final String id;
    private final String name;
    private final String type;

    private AuditAuthor(String id, String name, String type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AuditAuthor)) {
            return false;
        }
        AuditAuthor that = (AuditAuthor) o;
        return Objects.equals(id, that.id) && Objects.equals(name, that.name) && Objects.equals(type, that.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, type);
    }

    @Override
    public String toString() {
        return "AuditAuthor{id=" + id + ", name=" + name + ", type=" + type + "}";
    }

    /** Collects an author's values. */
    public static final class Builder {
        private String id;
        private String name;
        private String type;

        private Builder() {
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public AuditAuthor build() {
            return new AuditAuthor(id, name, type);
        }
    }
}
