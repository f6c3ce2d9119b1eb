package com.pelneto.accesslog.common.config;

import com.pelneto.accesslog.common.Action;
import com.pelneto.accesslog.common.util.MoreObjects;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The plug-in's settings. A plain bean: the REST form builds it through the setters, Gson reads
 * it by field name (so the field names match the getters), and JAXB/Jackson write it through the
 * getters.
 *
 * <p>Values the users rely on: a retention period {@code <= 0} keeps records forever; the number of
 * records per page must be positive; the syslog facility (0-23) and level (0-7) are
 * syslog-java-client numeric codes, {@code -1} meaning "not given"; {@code enabledContentTypeActions}
 * maps {@code ContentType.getName()} to the actions recorded for it.
 */
@XmlRootElement
public class Config {

    public static final int DEFAULT_RETENTION_PERIOD = 0;
    public static final int DEFAULT_NUMBER_OF_RECORDS_PER_PAGE = 20;
    /**
     * syslog-java-client {@code Facility.USER}.
     */
    public static final int DEFAULT_SYSLOG_FACILITY = 1;
    /**
     * syslog-java-client {@code Severity.INFORMATIONAL}.
     */
    public static final int DEFAULT_SYSLOG_LEVEL = 6;

    private Set<String> sensitiveFields = new HashSet<>();
    private int retentionPeriod = DEFAULT_RETENTION_PERIOD;
    private int numberOfRecordsPerPage = DEFAULT_NUMBER_OF_RECORDS_PER_PAGE;
    private boolean writeToSyslog;
    private String syslogHost;
    private int syslogFacility = DEFAULT_SYSLOG_FACILITY;
    private int syslogLevel = DEFAULT_SYSLOG_LEVEL;
    private boolean writeToFile;
    private String filePath;
    private Map<String, List<Action>> enabledContentTypeActions = new HashMap<>();

    public Config() {
    }

    public Config(Set<String> sensitiveFields) {
        setSensitiveFields(sensitiveFields);
    }

    public Set<String> getSensitiveFields() {
        return sensitiveFields;
    }

    public void setSensitiveFields(Set<String> sensitiveFields) {
        this.sensitiveFields = sensitiveFields != null ? new HashSet<>(sensitiveFields) : new HashSet<>();
    }

    public int getRetentionPeriod() {
        return retentionPeriod;
    }

    public void setRetentionPeriod(int retentionPeriod) {
        this.retentionPeriod = retentionPeriod;
    }

    public int getNumberOfRecordsPerPage() {
        return numberOfRecordsPerPage;
    }

    public void setNumberOfRecordsPerPage(int numberOfRecordsPerPage) {
        this.numberOfRecordsPerPage = numberOfRecordsPerPage;
    }

    public boolean isWriteToSyslog() {
        return writeToSyslog;
    }

    public void setWriteToSyslog(boolean writeToSyslog) {
        this.writeToSyslog = writeToSyslog;
    }

    public String getSyslogHost() {
        return syslogHost;
    }

    public void setSyslogHost(String syslogHost) {
        this.syslogHost = syslogHost;
    }

    public int getSyslogFacility() {
        return syslogFacility;
    }

    public void setSyslogFacility(int syslogFacility) {
        this.syslogFacility = syslogFacility;
    }

    public int getSyslogLevel() {
        return syslogLevel;
    }

    public void setSyslogLevel(int syslogLevel) {
        this.syslogLevel = syslogLevel;
    }

    public boolean isWriteToFile() {
        return writeToFile;
    }

    public void setWriteToFile(boolean writeToFile) {
        this.writeToFile = writeToFile;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public Map<String, List<Action>> getEnabledContentTypeActions() {
        return enabledContentTypeActions;
    }

    public void setEnabledContentTypeActions(Map<String, List<Action>> enabledContentTypeActions) {
        this.enabledContentTypeActions = enabledContentTypeActions;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("sensitiveFields", sensitiveFields)
                .add("retentionPeriod", retentionPeriod)
                .add("numberOfRecordsPerPage", numberOfRecordsPerPage)
                .add("writeToSyslog", writeToSyslog)
                .add("syslogHost", syslogHost)
                .add("syslogFacility", syslogFacility)
                .add("syslogLevel", syslogLevel)
                .add("writeToFile", writeToFile)
                .add("filePath", filePath)
                .add("enabledContentTypeActions", enabledContentTypeActions)
                .toString();
    }
}
