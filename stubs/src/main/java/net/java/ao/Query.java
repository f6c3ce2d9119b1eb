// Stand-in for net.java.ao.Query (Atlassian ActiveObjects), with only the members this plug-in uses.
package net.java.ao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A SELECT description: the select list, a WHERE clause with positional {@code ?} parameters, an
 * ORDER BY clause, a limit and an offset. The builder methods change this query and return it, as
 * in ActiveObjects; calling {@link #where} or {@link #order} again replaces the earlier value.
 * The getters let an ActiveObjects implementation turn it into SQL.
 */
public class Query {
    private final String fields;
    private String whereClause;
    private Object[] whereParams = new Object[0];
    private String orderClause;
    private int limit = -1;
    private int offset = -1;

    private Query(String fields) {
        this.fields = fields;
    }

    /** A query that selects every column ({@code *}). */
    public static Query select() {
        return select("*");
    }

    /** A query that selects the given comma-separated columns, e.g. {@code "ID, TIME"}. */
    public static Query select(String fields) {
        return new Query(fields);
    }

    /** Sets the WHERE clause (without the keyword) and its positional parameters. */
    public Query where(String clause, Object... params) {
        this.whereClause = clause;
        this.whereParams = params == null ? new Object[0] : params.clone();
        return this;
    }

    /** Sets the ORDER BY clause (without the keywords), e.g. {@code "TIME DESC, USER ASC"}. */
    public Query order(String clause) {
        this.orderClause = clause;
        return this;
    }

    /** At most this many rows. */
    public Query limit(int limit) {
        this.limit = limit;
        return this;
    }

    /** Skips this many rows. */
    public Query offset(int offset) {
        this.offset = offset;
        return this;
    }

    /**
     * The selected column names, trimmed, in their order. An empty array means every column
     * ({@code *}).
     */
    public String[] getFields() {
        List<String> result = new ArrayList<>();
        for (String field : fields.split(",")) {
            String name = field.trim();
            if (name.equals("*")) {
                return new String[0];
            }
            if (!name.isEmpty()) {
                result.add(name);
            }
        }
        return result.toArray(new String[0]);
    }

    /** The WHERE clause, or null when none was set. */
    public String getWhereClause() {
        return whereClause;
    }

    /** The parameters of the WHERE clause in placeholder order; empty when there are none. */
    public Object[] getWhereParams() {
        return whereParams.clone();
    }

    /** The ORDER BY clause, or null when none was set. */
    public String getOrderClause() {
        return orderClause;
    }

    /** The row limit, or -1 when none was set. */
    public int getLimit() {
        return limit;
    }

    /** The row offset, or -1 when none was set. */
    public int getOffset() {
        return offset;
    }

    @Override
    public String toString() {
        return "Query[select " + fields
                + (whereClause != null ? " where " + whereClause + " " + Arrays.toString(whereParams) : "")
                + (orderClause != null ? " order by " + orderClause : "")
                + (limit >= 0 ? " limit " + limit : "")
                + (offset >= 0 ? " offset " + offset : "") + "]";
    }
}
