package com.pelneto.accesslog.common.access;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Progress of a task that blocks access to the plug-in's pages, e.g. the data upgrade. Serialised
 * to JSON for the status page as {@code {"taskName": ..., "progress": ...}}.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GlobalTaskProgress {

    @XmlElement
    private String taskName;
    @XmlElement
    private double progress;

    /**
     * For JAXB.
     */
    public GlobalTaskProgress() {
    }

    public GlobalTaskProgress(String taskName, double progress) {
        this.taskName = taskName;
        // JSON has no literal for NaN.
        this.progress = Double.isNaN(progress) ? 0 : progress;
    }

    public String getTaskName() {
        return taskName;
    }

    public double getProgress() {
        return progress;
    }

    @Override
    public String toString() {
        return "GlobalTaskProgress{taskName=" + taskName + ", progress=" + progress + '}';
    }
}
