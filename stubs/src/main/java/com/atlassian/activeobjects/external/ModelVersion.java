// Stand-in for com.atlassian.activeobjects.external.ModelVersion (Atlassian ActiveObjects plug-in API), with only the members this plug-in uses.
package com.atlassian.activeobjects.external;

/**
 * The version of a plug-in's data model, a whole number such as "2"; a higher number is newer.
 */
public final class ModelVersion implements Comparable<ModelVersion> {
    private final int version;

    private ModelVersion(int version) {
        this.version = version;
    }

    public static ModelVersion valueOf(String version) {
        return new ModelVersion(Integer.parseInt(version));
    }

    @Override
    public int compareTo(ModelVersion other) {
        return Integer.compare(version, other.version);
    }

    @Override
    public String toString() {
        return String.valueOf(version);
    }
}
