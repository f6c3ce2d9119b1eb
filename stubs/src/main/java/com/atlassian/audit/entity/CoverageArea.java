// Stand-in for com.atlassian.audit.entity.CoverageArea (Atlassian Audit API), with only the constants used here.
package com.atlassian.audit.entity;

/**
 * The area of the product an audit event belongs to.
 */
public enum CoverageArea {
    GLOBAL_CONFIG_AND_ADMINISTRATION
}
