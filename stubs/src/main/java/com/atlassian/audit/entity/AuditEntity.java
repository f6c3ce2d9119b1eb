// Stand-in for com.atlassian.audit.entity.AuditEntity (Atlassian Audit API), with only the members this plug-in uses.
package com.atlassian.audit.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One audit log entry: its type, author, affected objects, extra attributes and changed values.
 */
public final class AuditEntity {
    private final AuditType auditType;
    private final AuditAuthor author;
    private final List<AuditResource> affectedObjects;
    private final List<AuditAttribute> extraAttributes;
    private final List<ChangedValue> changedValues;

    private AuditEntity(Builder builder) {
        this.auditType = builder.auditType;
        this.author = builder.author;
        this.affectedObjects = Collections.unmodifiableList(new ArrayList<>(builder.affectedObjects));
        this.extraAttributes = Collections.unmodifiableList(new ArrayList<>(builder.extraAttributes));
        this.changedValues = Collections.unmodifiableList(new ArrayList<>(builder.changedValues));
    }

    public static Builder builder(AuditType auditType) {
        return new Builder(auditType);
    }

    public AuditType getAuditType() {
        return auditType;
    }

    /** Same as {@link #getAuditType()}. */
    public AuditType getType() {
        return auditType;
    }

    /** The author, or null when none was set. */
    public AuditAuthor getAuthor() {
        return author;
    }

    /** The affected objects, in the order they were added. */
    public List<AuditResource> getAffectedObjects() {
        return affectedObjects;
    }

    /** The extra attributes, in the order they were added. */
    public List<AuditAttribute> getExtraAttributes() {
        return extraAttributes;
    }

    /** The changed values, in the order they were added. */
    public List<ChangedValue> getChangedValues() {
        return changedValues;
    }

    @Override
    public String toString() {
        return "AuditEntity{type=" + auditType + ", author=" + author + ", affectedObjects=" + affectedObjects
                + ", extraAttributes=" + extraAttributes + ", changedValues=" + changedValues + "}";
    }

    /** Collects an entry's values; the adding methods append. */
    public static final class Builder {
        private final AuditType auditType;
        private AuditAuthor author;
        private final List<AuditResource> affectedObjects = new ArrayList<>();
        private final List<AuditAttribute> extraAttributes = new ArrayList<>();
        private final List<ChangedValue> changedValues = new ArrayList<>();

        private Builder(AuditType auditType) {
            this.auditType = auditType;
        }

        public Builder author(AuditAuthor author) {
            this.author = author;
            return this;
        }

        public Builder affectedObject(AuditResource affectedObject) {
            affectedObjects.add(affectedObject);
            return this;
        }

        public Builder extraAttribute(AuditAttribute attribute) {
            extraAttributes.add(attribute);
            return this;
        }

        public Builder changedValue(ChangedValue changedValue) {
            changedValues.add(changedValue);
            return this;
        }

        public AuditEntity build() {
            return new AuditEntity(this);
        }
    }
}
