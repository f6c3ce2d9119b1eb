/*
 * Renders the access log view page with its search form prefilled from the request's query
 * parameters. doGet passes the access and user checks and turns the parameters into
 * RecordCriteria. It converts the interval, sort, filters and users into plain template values,
 * then adds the available content types, actions, events map and sensitive fields before rendering
 * the host application's view template. A failed license check still renders the page, with an
 * "error" entry in the context. Any exception is logged and answered with a 500 status.
 */
package com.pelneto.accesslog.common.view;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.pelneto.accesslog.HostAppService;
import com.pelneto.accesslog.common.Action;
import com.pelneto.accesslog.common.DataOption;
import com.pelneto.accesslog.common.PagedAccessRecords;
import com.pelneto.accesslog.common.RecordCriteria;
import com.pelneto.accesslog.common.config.FieldsService;
import com.pelneto.accesslog.common.data.SortParams;
import com.pelneto.accesslog.common.database.DatabaseDataOptionsProvider;
import com.pelneto.accesslog.common.eventsconfig.DefaultEventsConfigProvider;
import com.pelneto.accesslog.common.servlet.GlobalAccessServletRedirect;
import com.pelneto.accesslog.common.util.ContentTypeService;
import com.pelneto.accesslog.common.util.FormattingLogger;
import com.pelneto.accesslog.common.util.LicenseCheckResult;
import com.pelneto.accesslog.common.util.LicenseChecker;
import com.pelneto.accesslog.common.util.RequestUtils;
import com.pelneto.accesslog.common.util.UserRedirect;
import com.pelneto.accesslog.common.util.UserUtils;
import com.pelneto.accesslog.javax.JavaxHttpRequestAdapter;
import com.pelneto.accesslog.javax.JavaxRecordCriteriaFactory;
import com.pelneto.accesslog.javax.rest.JavaxHttpResponseAdapter;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * A servlet to serve access view page.
 * Query parameters are the search criteria. The result page is rendered with and without query parameters.
 */
@AdminOnly
public class LogViewServlet extends HttpServlet {
    private static final FormattingLogger log = FormattingLogger.getLogger(LogViewServlet.class);
    /**
     * Serves as both the query parameter name and the context key for the page number.
     */
    private static final String PAGE = "page";
    private final TemplateRenderer templateRenderer;
    private final UserUtils userUtils;
    private final UserRedirect userRedirect;
    private final ContentTypeService contentTypeService;
    private final HostAppService hostAppService;
    private final LicenseChecker licenseChecker;
    private final FieldsService fieldsService;
    private final GlobalAccessServletRedirect globalAccessServletRedirect;
    private final DefaultEventsConfigProvider defaultEventsConfigProvider;

    public LogViewServlet(TemplateRenderer templateRenderer, UserUtils userUtils, UserRedirect userRedirect,
                          ContentTypeService contentTypeService, HostAppService hostAppService,
                          LicenseChecker licenseChecker, FieldsService fieldsService, GlobalAccessServletRedirect globalAccessServletRedirect,
                          DefaultEventsConfigProvider defaultEventsConfigProvider) {
        this.templateRenderer = templateRenderer;
        this.userUtils = userUtils;
        this.userRedirect = userRedirect;
        this.contentTypeService = contentTypeService;
        this.hostAppService = hostAppService;
        this.licenseChecker = licenseChecker;
        this.globalAccessServletRedirect = globalAccessServletRedirect;
        this.defaultEventsConfigProvider = defaultEventsConfigProvider;
        this.fieldsService = fieldsService;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            if (globalAccessServletRedirect.redirectIfNotAccessible(request, response)) {
                return;
            }
            if (userRedirect.redirectIfNotAllowed(new JavaxHttpRequestAdapter(request), new JavaxHttpResponseAdapter(response))) {
                return;
            }
            // The raw string is kept here and validated only when it is put into the context.
            String pageString = request.getParameter(PAGE);
            RecordCriteria criteria = JavaxRecordCriteriaFactory.create(request);
            Long fromTime = null;
            Long toTime = null;
            // A start of 0 or an end of Long.MAX_VALUE is treated as having no bound and stays
            // null. For example, a query with only an end gives a null fromTime and a set toTime.
            if (criteria.getInterval() != null) {
                log.debug("interval %s ", criteria.getInterval());
                if (criteria.getInterval().getStartMillis() != 0) {
                    fromTime = criteria.getInterval().getStartMillis();
                    log.debug("fromTime %s ", fromTime);
                }
                if (criteria.getInterval().getEndMillis() != Long.MAX_VALUE) {
                    toTime = criteria.getInterval().getEndMillis();
                }
            }

            String[] sortParams = request.getParameterValues("sortParams");
            // Parsed the same way as in the CSV export, so both views read sortParams alike.
            SortParams parsedSortParams = RequestUtils.parseSortParams(sortParams != null ? Arrays.asList(sortParams) : null);
            // revertOrderForUi is called for its effect on the parsed object, which is then placed
            // in the context as it is.
            parsedSortParams.revertOrderForUi();

            // Each filter set is copied into a list, and a missing set becomes an empty list, so
            // the template can iterate over it without checking for null.
            List<String> selectedContentIds = criteria.getContentIds() == null ? Collections.emptyList() :
                    new ArrayList<>(criteria.getContentIds());
            List<String> selectedActions = criteria.getActions() == null ? Collections.emptyList() :
                    new ArrayList<>(criteria.getActions());
            List<String> ipAddresses = criteria.getIpAddresses() == null ? Collections.emptyList() :
                    new ArrayList<>(criteria.getIpAddresses());
            List<String> selectedContentTypes = criteria.getContentTypes() == null ? Collections.emptyList() :
                    new ArrayList<>(criteria.getContentTypes());

            Map<String, Object> context = Maps.newHashMap();
            // isDigits rejects signs, blanks and null, so values like "-1" or "" fall back to
            // START_PAGE. A digit string beyond the int range still makes parseInt throw, which
            // ends in the catch below and an error status.
            context.put(PAGE, NumberUtils.isDigits(pageString) ? Integer.parseInt(pageString) : PagedAccessRecords.START_PAGE.intValue());
            context.put("searchQuery", criteria.getSearchQuery());
            context.put("fromTime", fromTime);
            context.put("toTime", toTime);
            // Unlike the other filters, users stays null when no user filter was given, because
            // getUsers returns null in that case.
            context.put("users", getUsers(criteria));
            context.put("ipAddresses", ipAddresses);
            context.put("selectedContentTypes", selectedContentTypes);
            context.put("contentTypes", contentTypeService.getAllContentTypesForUi());
            context.put("selectedContentIds", selectedContentIds);
            context.put("selectedActions", selectedActions);
            // Lists every Action constant for the form's choices, not only the selected ones.
            context.put("actions", Arrays.asList(Action.values()));
            context.put("sortParams", parsedSortParams);
            context.put("eventsConfigMap", defaultEventsConfigProvider.getAllContentTypeActionsMapForUi());
            context.put("fields", fieldsService.getAllSensitiveFieldsConfigurationFields());

            // The license is checked after the context is built, so the page still renders its
            // form when logging is disabled and shows the message under "error".
            LicenseCheckResult licenseCheckResult = licenseChecker.checkLicense();
            if (!licenseCheckResult.isOk()) {
                log.error("Access logging disabled due to the following reason: %s", licenseCheckResult.getMessage());
                context.put("error", licenseCheckResult.getMessage());
            }

            // The content type is set before getWriter so that the writer uses UTF-8.
            response.setContentType("text/html;charset=utf-8");
            templateRenderer.render(hostAppService.getViewVelocityPath(), context, response.getWriter());
        } catch (Exception e) {
            log.error(e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

    }

    /**
     * Maps each stored user key to a DataOption that holds the key and the current username, which
     * is null when no profile is found. The "<unknown>" key maps to the shared unknown-user
     * option. The method returns null, not an empty set, when the criteria have no users.
     */
    private Set<DataOption> getUsers(RecordCriteria criteria) {
        Set<DataOption> result = null;
        Set<String> users = criteria.getUsers();
        if (users != null) {
            result = criteria.getUsers().stream().map(userKey -> {
                UserProfile userProfile = null;
                // "<unknown>" is the marker that CsvExportServlet writes for a record without a
                // user, not a real key, so no profile lookup is made for it.
                if (!"<unknown>".equals(userKey)) {
                    userProfile = userUtils.getUserProfile(new UserKey(userKey));
                    String username = null;
                    if (userProfile != null) {
                        username = userProfile.getUsername();
                    }
                    return DataOption.create(userKey, username);
                }
                return DatabaseDataOptionsProvider.UNKNOWN_USER_DATA_OPTION;
            }).collect(Collectors.toSet());
        }
        return result;
    }

}
