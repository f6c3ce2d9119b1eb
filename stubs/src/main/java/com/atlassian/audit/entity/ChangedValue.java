// Stand-in for com.atlassian.audit.entity.ChangedValue (Atlassian Audit API), with only the members this plug-in uses.
package com.atlassian.audit.entity;

import java.util.Objects;

/**
 * A setting an audited change altered: its name, the old value and the new value.
 */
public final class ChangedValue {
    private final String key;
    private final String from;
    private final String to;

    public ChangedValue(String key, String from, String to) {
        this.key = key;
        this.from = from;
        this.to = to;
    }

    public String getKey() {
        return key;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ChangedValue)) {
            return false;
        }
        ChangedValue that = (ChangedValue) o;
        return Objects.equals(key, that.key) && Objects.equals(from, that.from) && Objects.equals(to, that.to);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, from, to);
    }

    @Override
    public String toString() {
        return key + ": " + from + " -> " + to;
    }
}
