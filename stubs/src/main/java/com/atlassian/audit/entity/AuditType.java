// Stand-in for com.atlassian.audit.entity.AuditType (Atlassian Audit API), with only the members this plug-in uses.
package com.atlassian.audit.entity;

import java.util.Objects;

/**
 * What kind of event an audit entry records: coverage area, category, action and coverage level.
 */
public final class AuditType {
    private final CoverageArea area;
    private final String category;
    private final String action;
    private final CoverageLevel level;

    public AuditType(CoverageArea area, String category, String action, CoverageLevel level) {
        this.area = area;
        this.category = category;
        this.action = action;
        this.level = level;
    }

    public CoverageArea getArea() {
        return area;
    }

    public String getCategory() {
        return category;
    }

    public String getAction() {
        return action;
    }

    public CoverageLevel getLevel() {
        return level;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AuditType)) {
            return false;
        }
        AuditType that = (AuditType) o;
        return area == that.area && Objects.equals(category, that.category)
                && Objects.equals(action, that.action) && level == that.level;
    }

    @Override
    public int hashCode() {
        return Objects.hash(area, category, action, level);
    }

    @Override
    public String toString() {
        return "AuditType{area=" + area + ", category=" + category + ", action=" + action + ", level=" + level + "}";
    }
}
