// Stand-in for the host's audit log (AuditConsumer): keeps and logs the entries it accepts.
package standin;

import com.atlassian.audit.api.AuditConsumer;
import com.atlassian.audit.entity.AuditEntity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Logs each accepted entity at INFO and keeps every one, in order.
 */
public class LoggingAuditConsumer implements AuditConsumer {
    private static final Logger log = Logger.getLogger(LoggingAuditConsumer.class);

    private final List<AuditEntity> entries = new CopyOnWriteArrayList<>();

    @Override
    public void accept(List<AuditEntity> entities) {
        entities.forEach(entity -> log.info("Audit: " + entity));
        entries.addAll(entities);
    }

    public List<AuditEntity> getEntries() {
        return entries;
    }
}
