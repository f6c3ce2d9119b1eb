/*
 * Suggests filter values for the user and IP-address fields of access records from a search text.
 * findDataOptions picks a descriptor that names the field and reads it from an entity.
 * getRecordFieldOptions then chooses the source: users come from the user search, plus an
 * unknown-user option when the text matches it, and IP addresses come from grouped SQL over the
 * access record table. A non-exact IP search first tries values starting with the text and falls
 * back to values containing it only when that finds nothing. createMatchQuery and
 * createMatchParameter build the SQL and its bound pattern, and loadDataOptions runs it and caps
 * the rows read.
 */
package com.pelneto.accesslog.common.database;

import com.pelneto.accesslog.common.DataOption;
import com.pelneto.accesslog.common.DataOptionType;
import com.pelneto.accesslog.common.DataOptionsProvider;
import com.pelneto.accesslog.common.ao.AccessRecordEntity;
import com.pelneto.accesslog.common.ao.ActiveObjectsComponent;
import com.pelneto.accesslog.common.util.DatabaseUtils;
import com.pelneto.accesslog.common.util.UserSearchUtils;

import java.util.HashSet;
import java.util.Set;

import net.java.ao.EntityManager;
import net.java.ao.Query;

/**
 * {@link DataOptionsProvider} that finds filter options in ActiveObjects database.
 *
 */
public class DatabaseDataOptionsProvider implements DataOptionsProvider {
    /**
     * Upper bound on rows read from one SQL result in loadDataOptions; reaching the 1001st row
     * stops the loop.
     */
    public static final int MAX_DATA_OPTIONS_COUNT = 1000;
    /**
     * Limit handed to the user search for USER options, which never query the access record table.
     */
    public static final int MAX_USER_DATA_OPTIONS_COUNT = 100;
    private static final String CONTENT_TYPE_STR = "CONTENT_TYPE";
    private static final String USER_DATA_OPTION_PROPERTY_NAME = "USER";
    private static final String IP_ADDRESS_DATA_OPTION_PROPERTY_NAME = "IP_ADDRESS";
    /**
     * Offered when the uppercased search text is part of "<UNKNOWN>"; e.g. "unk" or an empty text
     * adds it.
     */
    public static final DataOption UNKNOWN_USER_DATA_OPTION = DataOption
            .create("<unknown>", "<unknown>");
    /**
     * IP counterpart of the unknown option; when it matches, it is the only IP suggestion
     * returned.
     */
    public static final DataOption UNKNOWN_IP_ADDRESS_DATA_OPTION = DataOption.create("-",
            "-");

    private final ActiveObjectsComponent ao;
    private final DatabaseUtils databaseUtils;
    private final UserSearchUtils userSearchUtils;

    public DatabaseDataOptionsProvider(ActiveObjectsComponent ao, UserSearchUtils userSearchUtils) {
        this.ao = ao;
        // Built from the same ActiveObjects component; createMatchQuery asks it whether table and
        // column names need double quotes.
        this.databaseUtils = new DatabaseUtils(ao);
        this.userSearchUtils = userSearchUtils;
    }

    @Override
    public Set<DataOption> findDataOptions(DataOptionType type, String text, boolean exactMatch) {
        EntityPropertyDescriptor<String, AccessRecordEntity> descriptor;
        // Only USER and IP_ADDRESS are supported; any other type throws IllegalStateException
        // before any lookup.
        switch (type) {
        case USER:
            // propertyName is the key getRecordFieldOptions branches on; getProperty reads the
            // same value back from a loaded entity.
            descriptor = new EntityPropertyDescriptor<String, AccessRecordEntity>() {
                @Override
                public String propertyName() {
                    return USER_DATA_OPTION_PROPERTY_NAME;
                }

                @Override
                public String getProperty(AccessRecordEntity record) {
                    return record.getUser();
                }
            };
            break;
        case IP_ADDRESS:
            // Here propertyName also becomes the SQL column name, since IP searches are the ones
            // that reach the database.
            descriptor = new EntityPropertyDescriptor<String, AccessRecordEntity>() {
                @Override
                public String propertyName() {
                    return IP_ADDRESS_DATA_OPTION_PROPERTY_NAME;
                }

                @Override
                public String getProperty(AccessRecordEntity record) {
                    return record.getIpAddress();
                }
            };
            break;
        default:
            throw new IllegalStateException("Data options search is not implemented for type " + type);
        }
        return getRecordFieldOptions(descriptor, text, exactMatch);
    }

    private Set<DataOption> getRecordFieldOptions(EntityPropertyDescriptor<String, AccessRecordEntity> descriptor,
            String param, boolean exactMatch) {
        Set<DataOption> values = new HashSet<>();
        String propertyName = descriptor.propertyName();
        // Upper-cased once, so the containment checks and the UPPER(column) LIKE queries ignore
        // case. Exact match keeps the text as given. A null text throws NullPointerException here.
        String exactText = param;
        param = param.toUpperCase();

        // Users never reach the SQL below: exactMatch is ignored for them, and the uppercased text
        // goes to the user search.
        if (USER_DATA_OPTION_PROPERTY_NAME.equals(propertyName)) {
            if ("<unknown>".toUpperCase().contains(param)) {
                values.add(UNKNOWN_USER_DATA_OPTION);
            }
            values.addAll(userSearchUtils.findUsers(param, MAX_USER_DATA_OPTIONS_COUNT));
            return values;
        } else if (IP_ADDRESS_DATA_OPTION_PROPERTY_NAME.equals(propertyName)) {
            // Example: text "kn" becomes "KN", which "<UNKNOWN>" contains, so only the "-" option
            // comes back and no query runs.
            if ("<unknown>".toUpperCase().contains(param)) {
                values.add(UNKNOWN_IP_ADDRESS_DATA_OPTION);
                return values;
            }
        }

        // With an empty table the set stays empty; otherwise one record is loaded only to reach
        // the entity manager and its mapped table name.
        if (ao.count(AccessRecordEntity.class) > 0) {
            AccessRecordEntity entityRecord = ao.find(AccessRecordEntity.class, Query.select().limit(1))[0];
            EntityManager entityManager = entityRecord.getEntityManager();
            String tableName = entityManager.getTableNameConverter().getName(AccessRecordEntity.class);
            // Exact match binds the text in its original case; the starts-with and contains passes
            // bind the uppercased text.
            if (exactMatch) {
                values = loadDataOptions(descriptor, createMatchQuery(exactMatch, false), tableName, propertyName,
                        createMatchParameter(exactMatch, false, exactText));
            } else {
                param = param.toUpperCase();
                values = loadDataOptions(descriptor, createMatchQuery(exactMatch, true), tableName, propertyName,
                        createMatchParameter(exactMatch, true, param));
                if (values.isEmpty()) {
                    // nothing starts with the text, fall back to values containing it
                    values = loadDataOptions(descriptor, createMatchQuery(exactMatch, false), tableName, propertyName,
                            createMatchParameter(exactMatch, false, param));
                }
            }
        }
        return values;
    }

    private Set<DataOption> loadDataOptions(EntityPropertyDescriptor<String, AccessRecordEntity> descriptor,
            String query, String tableName, String propertyName, String param) {
        Set<DataOption> values = new HashSet<>();
        int count = 0;
        // Table and column are put into the SQL with String.format, and only the pattern is a
        // bound parameter. Each result row stands for one distinct column value, represented by
        // its highest ID.
        for (AccessRecordEntity entity : ao.findWithSQL(AccessRecordEntity.class, "ID",
                String.format(query, tableName, propertyName), param)) {
            if (count++ >= MAX_DATA_OPTIONS_COUNT) {
                break;
            }
            String propertyValue = descriptor.getProperty(entity);
            // For CONTENT_TYPE the first argument is the entity's content type; otherwise both
            // arguments are the column value.
            values.add(DataOption.create(CONTENT_TYPE_STR.equals(descriptor.propertyName()) ? entity.getContentType()
                    : propertyValue, propertyValue));
        }
        return values;
    }

    private String createMatchQuery(boolean isExactMatch, boolean isStartsWithText) {
        String result;
        if (isExactMatch) {
            // Exact match uses LIKE without UPPER on databases needing quotes and plain equality
            // elsewhere, so neither side is uppercased.
            result = databaseUtils.isDbRequiresColumnEscaping() ? "SELECT MAX(\"ID\") AS ID FROM \"%1$s\" WHERE \"%2$s\" LIKE ? GROUP BY \"%2$s\""
                    : "SELECT MAX(ID) AS ID FROM %1$s WHERE %2$s = ? GROUP BY %2$s";
        } else if (isStartsWithText) {
            // Starts-with and contains produce the same SQL; only the bound pattern from
            // createMatchParameter differs.
            result = databaseUtils.isDbRequiresColumnEscaping() ? "SELECT MAX(\"ID\") AS ID FROM \"%1$s\" WHERE UPPER(\"%2$s\") LIKE ? GROUP BY \"%2$s\""
                    : "SELECT MAX(ID) AS ID FROM %1$s WHERE UPPER(%2$s) LIKE ? GROUP BY %2$s";
        } else {
            result = databaseUtils.isDbRequiresColumnEscaping() ? "SELECT MAX(\"ID\") AS ID FROM \"%1$s\" WHERE UPPER(\"%2$s\") LIKE ? GROUP BY \"%2$s\""
                    : "SELECT MAX(ID) AS ID FROM %1$s WHERE UPPER(%2$s) LIKE ? GROUP BY %2$s";
        }
        return result;
    }

    /**
     * Exact match stays the text, also under the LIKE of databases needing quoting. Starts-with
     * gives "AB%", contains gives "%AB%".
     */
    private String createMatchParameter(boolean isExactMatch, boolean isStartsWithText, String param) {
        if (isExactMatch) {
            return param;
        } else if (isStartsWithText) {
            return param + "%";
        } else {
            return "%" + param + "%";
        }
    }
}
