/*
 * Immutable snapshot of the upgrade state: the queued task class names, whether a run is in
 * progress, and the last progress value reported. UpgradeStatusDao stores it as JSON.
 */
package com.pelneto.accesslog.common.ao.upgrade;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A status snapshot of the current upgrade.
 * Designed to be easily serializable to JSON.
 */
@XmlRootElement
public class UpgradeStatus {

    private final List<String> queued;
    @XmlElement private final boolean isRunning;
    @XmlElement private final double currentProgress;

    public UpgradeStatus(List<String> queued) {
        this(queued, false, 0d);
    }

    public UpgradeStatus(List<String> queued, boolean isRunning, double currentProgress) {
        this.queued = queued;
        this.isRunning = isRunning;
        // NaN progress is replaced by 0 before it can be serialized.
        this.currentProgress = Double.isNaN(currentProgress) ? 0 : currentProgress;
    }

    public List<String> getQueued() {
        return queued;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public double currentProgress() {
        return currentProgress;
    }

}
