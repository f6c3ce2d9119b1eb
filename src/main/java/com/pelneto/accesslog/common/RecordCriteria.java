/*
 * Holds an optional set of filters for querying access records: a free-text query, users, a time
 * interval, IP addresses, content types, content ids and actions. Values enter through the
 * Builder, whose setters copy each iterable into an immutable set, and build() hands the builder's
 * fields straight to the private constructor. The request-based create reads servlet parameters,
 * parses the times and uppercases content types and actions, then delegates to the many-argument
 * create, which sets only the non-null filters. A filter left unset stays null, and isEmpty
 * reports whether nothing restricts the query.
 */
package com.pelneto.accesslog.common;

import com.pelneto.accesslog.common.servlet.GenericHttpRequest;
import com.pelneto.accesslog.common.util.CollectionUtils;
import com.pelneto.accesslog.common.util.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.joda.time.Interval;

public class RecordCriteria {
  /**
   * Each setter returns the same builder for chaining; a field that is never set stays null in the
   * built criteria.
   */
  public static class Builder {
    private String searchQuery;
    private Set<String> users;
    private Interval interval;
    private Set<String> ipAddresses;
    private Set<String> contentTypes;
    private Set<String> contentIds;
    private @Nullable Set<String> actions;

    public Builder setSearchQuery(String searchQuery) {
      this.searchQuery = searchQuery;
      return this;
    }

    public Builder setInterval(Interval interval) {
      this.interval = interval;
      return this;
    }

    /**
     * ImmutableSet.copyOf drops duplicates and throws NullPointerException on a null iterable or
     * null element, so callers must filter nulls first, as create does.
     */
    public Builder setUsers(Iterable<String> users) {
      this.users = ImmutableSet.copyOf(users);
      return this;
    }

    public Builder setIpAddresses(Iterable<String> ipAddresses) {
      this.ipAddresses = ImmutableSet.copyOf(ipAddresses);
      return this;
    }

    public Builder setContentTypes(Iterable<String> contentTypes) {
      this.contentTypes = ImmutableSet.copyOf(contentTypes);
      return this;
    }

    public Builder setContentIds(Iterable<String> contentIds) {
      this.contentIds = ImmutableSet.copyOf(contentIds);
      return this;
    }

    public Builder setActions(Iterable<String> actions) {
      this.actions = ImmutableSet.copyOf(actions);
      return this;
    }

    /**
     * The sets are immutable and setters replace the reference, so later setter calls never change
     * criteria built earlier.
     */
    public RecordCriteria build() {
      return new RecordCriteria(this);
    }
  }

  /**
   * Null marks a filter that was never set; isEmpty treats a null set and an empty set alike.
   */
  private final @Nullable String searchQuery;
  private final @Nullable Set<String> users;
  private final @Nullable Interval interval;
  private final @Nullable Set<String> ipAddresses;
  private final @Nullable Set<String> contentTypes;
  private final @Nullable Set<String> contentIds;
  private final @Nullable Set<String> actions;

  private RecordCriteria(Builder builder) {
    this.searchQuery = builder.searchQuery;
    this.users = builder.users;
    this.interval = builder.interval;
    this.ipAddresses = builder.ipAddresses;
    this.contentTypes = builder.contentTypes;
    this.contentIds = builder.contentIds;
    this.actions = builder.actions;
  }

  public static RecordCriteria create(String searchQuery) {
    return RecordCriteria.builder()
            .setSearchQuery(searchQuery)
            .build();
  }

  /**
   * Each null argument leaves its filter unset. Content types and actions are uppercased here, so
   * direct callers get the same normalisation as the request path.
   */
  public static RecordCriteria create(@Nullable String searchQueryParam,
                                      @Nullable Iterable<String> users,
                                      @Nullable Long fromTimeMillis,
                                      @Nullable Long toTimeMillis,
                                      @Nullable Iterable<String> ipAddresses,
                                      @Nullable Iterable<String> contentTypes,
                                      @Nullable Iterable<String> contentIds,
                                      @Nullable Iterable<String> actions) {

    RecordCriteria.Builder criteriaBuilder = new Builder();

    criteriaBuilder.setSearchQuery(searchQueryParam);

    if (users != null) {
      criteriaBuilder.setUsers(users);
    }

    // An open end is filled with 0 or Long.MAX_VALUE, e.g. from=null, to=1000 gives Interval(0,
    // 1000). Joda's Interval throws IllegalArgumentException if the end is before the start.
    if (fromTimeMillis != null || toTimeMillis != null) {
      long from = fromTimeMillis == null ? 0 : fromTimeMillis;
      long to = toTimeMillis == null ? Long.MAX_VALUE : toTimeMillis;

      criteriaBuilder.setInterval(new Interval(from, to));
    }

    if (ipAddresses != null) {
      criteriaBuilder.setIpAddresses(ipAddresses);
    }

    if (contentTypes != null) {
      criteriaBuilder.setContentTypes(toUpperCase(contentTypes));
    }

    if (contentIds != null) {
      criteriaBuilder.setContentIds(contentIds);
    }

    if (actions != null) {
      criteriaBuilder.setActions(toUpperCase(actions));
    }

    return criteriaBuilder.build();
  }

  /**
   * Collecting into a HashSet first makes case-only duplicates such as "view" and "VIEW" collapse
   * to one entry. toUpperCase uses the JVM default locale, and a null element throws
   * NullPointerException.
   */
  private static ImmutableSet<String> toUpperCase(Iterable<String> values) {
    Set<String> uppercaseValues = new HashSet<>();

    for(String value : values) {
      uppercaseValues.add(value.toUpperCase());
    }

    return ImmutableSet.copyOf(uppercaseValues);
  }

  /**
   * A null array gives an empty list, never null. So create(request) always passes non-null
   * content types and actions, and those filters become empty sets rather than null when the
   * parameters are absent.
   */
  public static ImmutableList<String> toUpperCase(@Nullable String[] values) {
    if (values != null) {
      return ImmutableList.copyOf(Arrays.asList(values).stream()
              .map(String::toUpperCase)
              .collect(Collectors.toList()));
    }

    return ImmutableList.of();
  }

  public static RecordCriteria create(GenericHttpRequest request) {
    String searchQueryParam = request.getParameter("query");

    String fromTime = request.getParameter("fromTime");
    // A missing or empty fromTime leaves the lower bound open; a non-numeric value throws
    // NumberFormatException.
    Long fromTimeMillis = Strings.isNullOrEmpty(fromTime) ? null : Long.parseLong(fromTime);

    String toTime = request.getParameter("toTime");
    Long toTimeMillis = Strings.isNullOrEmpty(toTime) ? null : Long.parseLong(toTime);

    String[] usersArray = request.getParameterValues("users");
    // An absent or empty parameter array becomes null so the users filter stays unset.
    List<String> users = CollectionUtils.isArrayEmptyOrNull(usersArray) ? null : Arrays.asList(usersArray);

    String[] ipAddressesArray = request.getParameterValues("ipAddresses");
    List<String> ipAddresses = CollectionUtils.isArrayEmptyOrNull(ipAddressesArray) ? null : Arrays.asList(ipAddressesArray);

    String[] contentTypesArray = request.getParameterValues("contentTypes");
    List<String> contentTypes = toUpperCase(contentTypesArray);

    String[] contentIdsArray = request.getParameterValues("contentIds");
    List<String> contentIds = CollectionUtils.isArrayEmptyOrNull(contentIdsArray) ? null : Arrays.asList(contentIdsArray);

    String[] actionsArray = request.getParameterValues("actions");
    List<String> actions = toUpperCase(actionsArray);

    return create(
            searchQueryParam, users, fromTimeMillis, toTimeMillis, ipAddresses, contentTypes, contentIds, actions);
  }

  public static RecordCriteria.Builder builder() {
    return new RecordCriteria.Builder();
  }

  /**
   * True when the query is null or empty, every set is null or empty, and no interval is set. Any
   * interval, even (0, Long.MAX_VALUE), makes the criteria non-empty.
   */
  public boolean isEmpty() {
    return Strings.isNullOrEmpty(searchQuery) &&
            org.apache.commons.collections4.CollectionUtils.isEmpty(users) &&
            org.apache.commons.collections4.CollectionUtils.isEmpty(ipAddresses) &&
            org.apache.commons.collections4.CollectionUtils.isEmpty(contentTypes) &&
            org.apache.commons.collections4.CollectionUtils.isEmpty(contentIds) &&
            org.apache.commons.collections4.CollectionUtils.isEmpty(actions) &&
            interval == null;
  }

  public @Nullable String getSearchQuery() {
    return searchQuery;
  }

  public @Nullable Interval getInterval() {
    return interval;
  }

  public @Nullable Set<String> getUsers() {
    return users;
  }

  public @Nullable Set<String> getIpAddresses() {
    return ipAddresses;
  }

  public @Nullable Set<String> getContentTypes() {
    return contentTypes;
  }

  public @Nullable Set<String> getContentIds() {
    return contentIds;
  }

  public @Nullable Set<String> getActions() {
    return actions;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
            .add("searchQuery", searchQuery)
            .add("users", users)
            .add("interval", interval)
            .add("ipAddresses", ipAddresses)
            .add("contentTypes", contentTypes)
            .add("contentIds", contentIds)
            .add("actions", actions)
            .toString();
  }
}
