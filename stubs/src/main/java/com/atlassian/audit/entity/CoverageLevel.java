// Stand-in for com.atlassian.audit.entity.CoverageLevel (Atlassian Audit API), with only the constants used here.
package com.atlassian.audit.entity;

/**
 * The audit coverage level at which an event is recorded.
 */
public enum CoverageLevel {
    BASE
}
