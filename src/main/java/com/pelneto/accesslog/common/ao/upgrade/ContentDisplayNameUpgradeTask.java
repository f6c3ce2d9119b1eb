package com.pelneto.accesslog.common.ao.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.pelneto.accesslog.common.ao.AccessRecordEntity;

import java.util.function.DoubleConsumer;

import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;

/**
 * Copies the deprecated CONTENT_DISPLAY_NAME of the records stored by the older data model into
 * NEW_CONTENT_DISPLAY_NAME, cut to its 281 characters. Each batch is copied in its own transaction,
 * and the share of records copied so far is reported after each batch.
 */
public class ContentDisplayNameUpgradeTask implements UpgradeTask {
    private static final int BATCH_SIZE = 500;
    private static final int NEW_CONTENT_DISPLAY_NAME_LENGTH = 281;
    private static final String NOT_COPIED = "NEW_CONTENT_DISPLAY_NAME IS NULL AND CONTENT_DISPLAY_NAME IS NOT NULL";

    private final ActiveObjects ao;
    private final TransactionTemplate transactionTemplate;

    /**
     * Takes the ActiveObjects that the upgrade does not gate, since access through the gated one is
     * closed while this task runs.
     */
    public ContentDisplayNameUpgradeTask(ActiveObjects ao, TransactionTemplate transactionTemplate) {
        this.ao = ao;
        this.transactionTemplate = transactionTemplate;
    }

    @Override
    public void execute(DoubleConsumer progressConsumer) {
        int total = ao.count(AccessRecordEntity.class, NOT_COPIED);
        int copied = 0;
        int batch;
        do {
            batch = transactionTemplate.execute(() -> {
                AccessRecordEntity[] records = ao.find(AccessRecordEntity.class,
                        Query.select().where(NOT_COPIED).limit(BATCH_SIZE));
                for (AccessRecordEntity record : records) {
                    record.setNewContentDisplayName(
                            StringUtils.left(record.getContentDisplayName(), NEW_CONTENT_DISPLAY_NAME_LENGTH));
                    record.save();
                }
                return records.length;
            });
            copied += batch;
            progressConsumer.accept((double) copied / total);
        } while (batch == BATCH_SIZE);
    }
}
