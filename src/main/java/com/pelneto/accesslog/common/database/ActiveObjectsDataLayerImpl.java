/*
 * Writes access records as ActiveObjects rows and reads them back filtered, sorted and paged,
 * turning each row into its API form through the record API factory. filter builds a single WHERE
 * clause from a RecordCriteria. Each helper appends its values to the parameter list in the same
 * order it writes the matching ? placeholders, and the query binds them by position. Deleting by
 * retention period and deleting everything run as jobs on a two-thread pool, each in its own
 * transaction, and destroy shuts that pool down.
 */
package com.pelneto.accesslog.common.database;

import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.pelneto.accesslog.common.AccessRecord;
import com.pelneto.accesslog.common.ContentType;
import com.pelneto.accesslog.common.DataOption;
import com.pelneto.accesslog.common.PagedAccessRecords;
import com.pelneto.accesslog.common.RecordCriteria;
import com.pelneto.accesslog.common.ao.AccessRecordEntity;
import com.pelneto.accesslog.common.ao.ActiveObjectsComponent;
import com.pelneto.accesslog.common.config.ConfigService;
import com.pelneto.accesslog.common.data.SortParams;
import com.pelneto.accesslog.common.rest.AccessRecordApi;
import com.pelneto.accesslog.common.util.ActionAndContentTypeToUiNameUtils;
import com.pelneto.accesslog.common.util.DatabaseUtils;
import com.pelneto.accesslog.common.util.FormattingLogger;
import com.pelneto.accesslog.common.util.RecordApiFactory;
import com.pelneto.accesslog.common.util.SearchableStringUtils;
import com.pelneto.accesslog.common.util.UserSearchUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.java.ao.Query;

import org.apache.commons.collections4.CollectionUtils;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.springframework.beans.factory.DisposableBean;

public class ActiveObjectsDataLayerImpl implements DataLayer, DisposableBean {

    /**
     * With two workers, two delete jobs can run at once; any further jobs wait in the pool's
     * queue.
     */
    private static final int THREAD_POOL_SIZE = 2;
    private static final FormattingLogger log = FormattingLogger.getLogger(ActiveObjectsDataLayerImpl.class);

    private final ActiveObjectsComponent ao;
    private final RecordApiFactory recordApiFactory;
    private final ConfigService configService;
    private final TransactionTemplate transactionTemplate;
    private final ExecutorService executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
    private final UserSearchUtils userSearchUtils;
    private final DatabaseUtils databaseUtils;
    private final ActionAndContentTypeToUiNameUtils actionAndContentTypeToUiNameUtils;
    private final SearchableStringUtils searchableStringUtils;

    public ActiveObjectsDataLayerImpl(ActiveObjectsComponent ao, RecordApiFactory recordApiFactory, ConfigService configService, TransactionTemplate transactionTemplate, UserSearchUtils userSearchUtils, DatabaseUtils databaseUtils, ActionAndContentTypeToUiNameUtils actionAndContentTypeToUiNameUtils) {
        this.ao = Preconditions.checkNotNull(ao);
        this.recordApiFactory = recordApiFactory;
        this.configService = configService;
        this.transactionTemplate = transactionTemplate;
        this.userSearchUtils = userSearchUtils;
        this.databaseUtils = databaseUtils;
        this.actionAndContentTypeToUiNameUtils = actionAndContentTypeToUiNameUtils;
        // Built here rather than injected, so the searchable text stored on write comes from the
        // same name utils instance that the search helpers query.
        this.searchableStringUtils = new SearchableStringUtils(actionAndContentTypeToUiNameUtils);
    }

    @Override
    public void writeRecords(List<AccessRecord> accessRecords) {
        for (AccessRecord accessRecord : accessRecords) {
            writeRecord(accessRecord);
        }
    }

    private void writeRecord(AccessRecord accessRecord) {
        // Keys are column names. TIME is stored as epoch milliseconds, content type by its name
        // and action by its enum name, which are the forms filter later compares against.
        Map<String, Object> accessRecordParams = Maps.newHashMap();

        accessRecordParams.put("TIME", accessRecord.getTime().getMillis());
        accessRecordParams.put("USER", accessRecord.getUser());
        accessRecordParams.put("IP_ADDRESS", accessRecord.getIpAddress());
        accessRecordParams.put("CONTENT_TYPE", accessRecord.getContentType().getName());
        accessRecordParams.put("CONTENT_ID", accessRecord.getContentId());
        accessRecordParams.put("NEW_CONTENT_DISPLAY_NAME", accessRecord.getContentDisplayName());
        accessRecordParams.put("ACTION", accessRecord.getAction().name());
        // Precomputed text that the free-text search in filter matches with a single LIKE
        // condition.
        accessRecordParams.put("SEARCHABLE_STRING", searchableStringUtils.createSearchableString(accessRecord));
        accessRecordParams.put("URL_PATH", accessRecord.getUrlPath());

        AccessRecordEntity accessRecordEntity = this.ao.create(AccessRecordEntity.class, accessRecordParams);

        log.debug("Saved entity: %s", accessRecordEntity);
    }

    @Override
    public void readRecords(RecordCriteria criteria, SortParams sortParams, ProcessRecordCallback callback) {
        // Only the listed columns are selected, and rows are streamed to the callback one at a
        // time. A row the factory cannot turn into an API record is skipped.
        ao.stream(AccessRecordEntity.class,
                filter(Query.select("ID, TIME, USER, IP_ADDRESS, CONTENT_TYPE, CONTENT_ID, NEW_CONTENT_DISPLAY_NAME, ACTION").order(sortParams.toString()), criteria),
                entity -> recordApiFactory.getRecordApi(entity).ifPresent(callback::valueRead));
    }

    @Override
    public PagedAccessRecords readPagedRecords(RecordCriteria criteria, int pageNumber, SortParams sortParams, int numberOfResultsPerPage) {
        Query query = filter(Query.select(), criteria);
        // The count uses the same filter without ordering or paging, so it covers every matching
        // row.
        int totalAccessRecordsCount = ao.count(AccessRecordEntity.class, query);
        // Example: 45 matching rows at 20 per page give ceil(2.25) = 3 pages, so a requested page
        // 5 is capped at 3 and startIndex becomes (3 - 1) * 20 = 40.
        int calculatedPageNumber = calculatePageNumber(pageNumber, (int) Math.ceil((double) totalAccessRecordsCount / numberOfResultsPerPage));
        int startIndex = (calculatedPageNumber - 1) * numberOfResultsPerPage;
        // find then applies the caller's sort order with the same limit and offset.
        query = filter(createPagedQuery(startIndex, numberOfResultsPerPage), criteria);

        List<AccessRecordApi> accessRecordsApi = convertFromEntityToApi(
                ao.find(AccessRecordEntity.class, query.order(sortParams.toString())
                        .limit(numberOfResultsPerPage)
                        .offset(startIndex)));
        return new PagedAccessRecords(accessRecordsApi, startIndex, calculatedPageNumber, numberOfResultsPerPage, totalAccessRecordsCount);
    }

    @VisibleForTesting
    public Query filter(Query query, RecordCriteria criteria) {
        // Each value added here must match the position of its ? in builder, because where binds
        // them in order.
        List<Object> queryParams = new ArrayList<>();
        // Empty criteria return the query unchanged, with no WHERE clause.
        if (criteria.isEmpty()) {
            return query;
        }
        // Starting with 1=1 lets every later condition begin with AND, whether or not an earlier
        // one was added.
        StringBuilder builder = new StringBuilder("1=1");
        if (criteria.getInterval() != null) {
            // BETWEEN includes both bounds; they are epoch milliseconds, the form in which TIME is
            // written.
            builder.append(" AND TIME BETWEEN ? AND ?");
            queryParams.add(criteria.getInterval().getStartMillis());
            queryParams.add(criteria.getInterval().getEndMillis());
        }
        if (!CollectionUtils.isEmpty(criteria.getUsers())) {
            builder.append(" AND (".concat(getUserQuery(criteria.getUsers(), queryParams)).concat(")"));
        }

        if (!CollectionUtils.isEmpty(criteria.getIpAddresses())) {
            builder.append(" AND (".concat(getIpAddressQuery(criteria.getIpAddresses(), queryParams)).concat(")"));
        }

        if (!CollectionUtils.isEmpty(criteria.getContentTypes())) {
            builder.append(createQueryPart("CONTENT_TYPE", criteria.getContentTypes(), queryParams));
        }

        if (!CollectionUtils.isEmpty(criteria.getContentIds())) {
            // Content ids are matched case-insensitively against the display name column by
            // upper-casing both sides. The column is quoted only for databases that need escaping.
            builder.append(String.format(databaseUtils.isDbRequiresColumnEscaping() ? " AND UPPER(\"NEW_CONTENT_DISPLAY_NAME\") IN (%s)" :  " AND UPPER(NEW_CONTENT_DISPLAY_NAME) IN (%s)", preparePlaceHolders(criteria.getContentIds().size())));
            queryParams.addAll(DatabaseUtils.toUpperCase(criteria.getContentIds()));
        }

        if (!CollectionUtils.isEmpty(criteria.getActions())) {
            builder.append(createQueryPart("ACTION", criteria.getActions(), queryParams));
        }

        // Adds nothing when the search query is null or empty.
        builder.append(getUserQueryForSearch(criteria.getSearchQuery(), queryParams));

        return query.where(builder.toString(), queryParams.toArray());
    }

    /**
     * A length of 3 gives "?,?,?". Every caller checks that its list is non-empty before using
     * this result in an IN clause.
     */
    public static String preparePlaceHolders(int length) {
        return String.join(",", Collections.nCopies(length, "?"));
    }

    private String getUserQueryForSearch(String searchQuery, List<Object> queryParams) {
        String result = "";
        if (!Strings.isNullOrEmpty(searchQuery)) {
            // The user lookup gets the lower-cased query and returns at most the data-options
            // limit of user ids.
            List<String> users = userSearchUtils.findUsers(searchQuery.toLowerCase(), DatabaseDataOptionsProvider.MAX_USER_DATA_OPTIONS_COUNT).stream()
                    .map(DataOption::getId)
                    .collect(Collectors.toList());
            // A query that is a substring of "<unknown>" in any case, such as "unk", also matches
            // records that have no user, through getUserQuery's IS NULL branch.
            if ("<unknown>".toUpperCase().contains(searchQuery.toUpperCase())) {
                users.add("<unknown>");
            }
            // Example: if two users, one content type and one action match, the result is AND
            // (SEARCHABLE_STRING LIKE ? OR USER IN (?,?) OR CONTENT_TYPE IN (?) OR ACTION IN (?)).
            // Each OR part is left out when nothing matches it.
            String likeExpression = "%" + searchQuery.toLowerCase() + "%";
            // The LIKE value must be added before getUserQuery runs, because its placeholder comes
            // before the user placeholders in the SQL.
            queryParams.add(likeExpression);
            String userQuery = getUserQuery(users, queryParams);
            if (!userQuery.isEmpty()) {
                userQuery = "OR " + userQuery;
            }
            String contentTypeQueryForSearch = getContentTypeQueryForSearch(searchQuery, queryParams);
            String actionQueryForSearch = getActionQueryForSearch(searchQuery, queryParams);
            result = " AND (SEARCHABLE_STRING LIKE ? " + userQuery + contentTypeQueryForSearch + actionQueryForSearch + ")";
        }

        return result;
    }

    private String getContentTypeQueryForSearch(String searchQuery, List<Object> queryParams) {
        String result = "";
        if (Strings.isNullOrEmpty(searchQuery)) {
            return result;
        }

        List<String> contentTypes = actionAndContentTypeToUiNameUtils.getContentTypesByUiTextSubstringIgnoreCase(searchQuery).stream().map(ContentType::getName).collect(Collectors.toList());
        if (contentTypes.isEmpty()) {
            return result;
        }
        queryParams.addAll(contentTypes);
        return String.format(" OR CONTENT_TYPE IN (%s)", preparePlaceHolders(contentTypes.size()));
    }

    private String getActionQueryForSearch(String searchQuery, List<Object> queryParams) {
        String result = "";
        if (Strings.isNullOrEmpty(searchQuery)) {
            return result;
        }

        // Actions are bound by enum name, the same form writeRecord stores.
        List<String> actions = actionAndContentTypeToUiNameUtils.getActionsByUiTextSubstringIgnoreCase(searchQuery).stream().map(Enum::name).collect(Collectors.toList());
        if (actions.isEmpty()) {
            return result;
        }
        queryParams.addAll(actions);
        return String.format(" OR ACTION IN (%s)", preparePlaceHolders(actions.size()));
    }

    private String getUserQuery(Collection<String> users, List<Object> queryParams) {
        List<String> usersTemp = new ArrayList<>(users);
        String result = "";
        String unknkownUserQueryPart = "";
        // "<unknown>" stands for records without a user and becomes USER IS NULL instead of a
        // bound value. ["u1", "<unknown>"] gives USER IN (?) OR USER IS NULL with one parameter,
        // and ["<unknown>"] alone gives USER IS NULL.
        if (usersTemp.stream().anyMatch(user -> "<unknown>".equals(user))) {
            unknkownUserQueryPart = " OR USER IS NULL";
            usersTemp.remove("<unknown>");
        }
        if (!usersTemp.isEmpty()) {
            result = String.format("USER IN (%s)%s", preparePlaceHolders(usersTemp.size()), unknkownUserQueryPart);
            queryParams.addAll(usersTemp);
        } else if (!unknkownUserQueryPart.isEmpty()) {
            result = "USER IS NULL";
        }
        return result;
    }

    private String getIpAddressQuery(Collection<String> ipAddresses, List<Object> queryParams) {
        List<String> ipAddressesTemp = new ArrayList<>(ipAddresses);
        String result = "";
        String unknownIpAddressQueryPart = "";
        // "-" also matches rows whose IP_ADDRESS is null, and it is still bound as a value in the
        // IN list.
        if (ipAddressesTemp.stream().anyMatch(ipAddress -> "-".equals(ipAddress))) {
            unknownIpAddressQueryPart = " OR IP_ADDRESS IS NULL";
        }
        if (!ipAddressesTemp.isEmpty()) {
            result = String.format("IP_ADDRESS IN (%s)%s", preparePlaceHolders(ipAddressesTemp.size()), unknownIpAddressQueryPart);
            queryParams.addAll(ipAddressesTemp);
        } else if (!unknownIpAddressQueryPart.isEmpty()) {
            result = "IP_ADDRESS IS NULL";
        }
        return result;
    }

    private String createQueryPart(String columnName, Collection<String> valuesToSearchFor, List<Object> queryParams) {
        // Values are appended before the SQL is returned. filter calls this in the same order it
        // appends to builder, which keeps the placeholders aligned.
        queryParams.addAll(valuesToSearchFor);
        return String.format(" AND " + columnName + " IN (%s)", preparePlaceHolders(valuesToSearchFor.size()));
    }

    private Query createPagedQuery(int startIndex, int numberOfResultsPerPage) {
        // Orders newest first; readPagedRecords then applies the caller's sort order to this
        // query.
        return Query.select().order("TIME DESC").limit(numberOfResultsPerPage).offset(startIndex);
    }

    private static int calculatePageNumber(int pageNumber, int totalPagesCount) {
        // Any page at or below START_PAGE becomes START_PAGE. A higher page is capped at the last
        // page, and when no rows match the last page is START_PAGE itself.
        int result = PagedAccessRecords.START_PAGE;
        if (pageNumber > PagedAccessRecords.START_PAGE) {
            int lastPage = totalPagesCount > 0 ? totalPagesCount : PagedAccessRecords.START_PAGE;
            result = pageNumber <= lastPage ? pageNumber : lastPage;
        }
        return result;
    }

    private List<AccessRecordApi> convertFromEntityToApi(AccessRecordEntity... entities) {
        // Entities for which the factory returns no API record are dropped, so the list can be
        // shorter than the page size.
        return Stream.of(entities)
                .map(recordApiFactory::getRecordApi)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    @Override
    public void deleteOldRecords() {
        // A retention period of zero or less keeps every record.
        int retentionPeriod = configService.getConfig().getRetentionPeriod();

        if (retentionPeriod > 0) {
            // The delete runs on the pool and this method returns before it finishes; the worker
            // opens its own transaction through transactionTemplate.
            executor.execute(() -> {
                Integer entitiesNumber = transactionTemplate.execute(() -> ao.deleteWithSQL(
                        AccessRecordEntity.class,
                        "TIME < ?",
                        DateTime.now().minus(Duration.standardDays(retentionPeriod)).getMillis()));

                log.info("%d record entities are deleted", entitiesNumber);
            });
        }
    }

    @Override
    public void deleteAllRecords(Runnable writeDeleteAllRecordsAccessRecord) {
        log.info("Deleting all records from the database");
        // Returns at once; the worker logs the deleted count when it finishes.
        executor.execute(() -> {
            Integer entitiesNumber = transactionTemplate.execute(() -> {
                int deletedEntitiesCount = ao.deleteWithSQL(AccessRecordEntity.class, "ID > 0");
                // The callback runs after the delete in the same transaction, so whatever it
                // writes is not removed by this delete.
                writeDeleteAllRecordsAccessRecord.run();
                return deletedEntitiesCount;
            });
            log.info("All %d record entities are deleted", entitiesNumber);
        });
    }

    /**
     * Deletes already queued still run; the pool's threads end after them.
     */
    @Override
    public void destroy() {
        executor.shutdown();
    }
}
