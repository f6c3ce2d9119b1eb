/*
 * Renders the access log page from a template. doGet applies the same two redirect gates as the
 * CSV export and then turns the request's filter criteria into a template context. The context
 * holds the page number, optional time bounds, the selected filter values, resolved user options,
 * the full option lists, sort settings and any license error. The template path comes from
 * HostAppService and output goes to the response writer. Any exception along the way is logged and
 * answered with status 500 instead of a page.
 */
package com.pelneto.accesslog.common.servlet;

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
import com.pelneto.accesslog.common.util.ContentTypeService;
import com.pelneto.accesslog.common.util.FormattingLogger;
import com.pelneto.accesslog.common.util.LicenseCheckResult;
import com.pelneto.accesslog.common.util.LicenseChecker;
import com.pelneto.accesslog.common.util.RequestUtils;
import com.pelneto.accesslog.common.util.UserRedirect;
import com.pelneto.accesslog.common.util.UserUtils;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.math.NumberUtils;

public class LogViewServletExecutor {
    private static final FormattingLogger log = FormattingLogger.getLogger(LogViewServletExecutor.class);

    /**
     * Used both as the request parameter name and as the context key.
     */
    private static final String PAGE = "page";

    private final TemplateRenderer templateRenderer;
    private final UserUtils userUtils;
    private final ContentTypeService contentTypeService;
    private final HostAppService hostAppService;
    /**
     * Injected here, unlike the CSV export, which builds its own checker.
     */
    private final LicenseChecker licenseChecker;
    private final FieldsService fieldsService;
    private final DefaultEventsConfigProvider defaultEventsConfigProvider;
    private final UserRedirect userRedirect;
    private final GlobalAccessServletRedirectExecutor globalAccessServletRedirectExecutor;

    public LogViewServletExecutor(TemplateRenderer templateRenderer, UserUtils userUtils, ContentTypeService contentTypeService,
                                  HostAppService hostAppService, LicenseChecker licenseChecker, FieldsService fieldsService,
                                  DefaultEventsConfigProvider defaultEventsConfigProvider, UserRedirect userRedirect,
                                  GlobalAccessServletRedirectExecutor globalAccessServletRedirectExecutor) {
        this.templateRenderer = templateRenderer;
        this.userUtils = userUtils;
        this.contentTypeService = contentTypeService;
        this.hostAppService = hostAppService;
        this.licenseChecker = licenseChecker;
        this.defaultEventsConfigProvider = defaultEventsConfigProvider;
        this.fieldsService = fieldsService;
        this.userRedirect = userRedirect;
        this.globalAccessServletRedirectExecutor = globalAccessServletRedirectExecutor;
    }

    /**
     * Only an IOException from sendError in the catch block can leave this method.
     */
    public void doGet(GenericHttpRequest request, GenericHttpResponse response) throws IOException {
        try {
            if (globalAccessServletRedirectExecutor.redirectIfNotAccessible(request, response)) {
                return;
            }

            if (userRedirect.redirectIfNotAllowed(request, response)) {
                return;
            }

            String pageString = request.getParameter(PAGE);
            RecordCriteria criteria = RecordCriteria.create(request);

            // Null means no bound, and the template receives null for it.
            Long fromTime = null;
            Long toTime = null;
            if (criteria.getInterval() != null) {
                log.debug("interval %s ", criteria.getInterval());
                // A start of 0 is treated as an open lower bound and an end of Long.MAX_VALUE as
                // an open upper bound, e.g. an interval from 0 to Long.MAX_VALUE leaves both
                // values null.
                if (criteria.getInterval().getStartMillis() != 0) {
                    fromTime = criteria.getInterval().getStartMillis();
                    log.debug("fromTime %s ", fromTime);
                }
                if (criteria.getInterval().getEndMillis() != Long.MAX_VALUE) {
                    toTime = criteria.getInterval().getEndMillis();
                }
            }
            String[] sortParams = request.getParameterValues("sortParams");
            // Same parsing as the CSV export, with null standing for an absent parameter.
            SortParams parsedSortParams = RequestUtils.parseSortParams(sortParams != null ? Arrays.asList(sortParams) : null);

            // Called for its effect on parsedSortParams, which goes into the context afterwards;
            // the CSV export does not make this call.
            parsedSortParams.revertOrderForUi();

            // A missing filter becomes an empty list so the template always gets a list; otherwise
            // the values are copied into a new list.
            List<String> contentIds = criteria.getContentIds() == null ? Collections.emptyList() : new ArrayList<>(criteria.getContentIds());
            List<String> actions = criteria.getActions() == null ? Collections.emptyList() : new ArrayList<>(criteria.getActions());
            List<String> ipAddresses = criteria.getIpAddresses() == null ? Collections.emptyList() : new ArrayList<>(criteria.getIpAddresses());
            List<String> contentTypes = criteria.getContentTypes() == null ? Collections.emptyList() : new ArrayList<>(criteria.getContentTypes());

            Map<String, Object> context = Maps.newHashMap();
            // A missing or non-digit page falls back to START_PAGE. isDigits rejects signs, so the
            // page is never negative. A digit string beyond int range makes parseInt throw, which
            // the catch below logs and answers with an error status.
            context.put(PAGE, (NumberUtils.isDigits(pageString) ?
                    Integer.parseInt(pageString) : PagedAccessRecords.START_PAGE.intValue()));
            context.put("searchQuery", criteria.getSearchQuery());
            context.put("fromTime", fromTime);
            context.put("toTime", toTime);
            // Null when the request has no user filter, see getUsers.
            context.put("users", getUsers(criteria));
            context.put("ipAddresses", ipAddresses);
            context.put("selectedContentTypes", contentTypes);
            // Full option lists sit beside the selected values so the page can show every choice
            // with the chosen ones marked.
            context.put("contentTypes", contentTypeService.getAllContentTypesForUi());
            context.put("selectedContentIds", contentIds);
            context.put("selectedActions", actions);
            context.put("actions", Arrays.asList(Action.values()));
            context.put("sortParams", parsedSortParams);
            context.put("eventsConfigMap", defaultEventsConfigProvider.getAllContentTypeActionsMapForUi());
            context.put("fields", fieldsService.getAllSensitiveFieldsConfigurationFields());
            // A failed license check does not stop rendering; it only adds an "error" entry to the
            // context.
            LicenseCheckResult licenseCheckResult = licenseChecker.checkLicense();
            if (!licenseCheckResult.isOk()) {
                log.error("Access logging disabled due to the following reason: %s", licenseCheckResult.getMessage());
                context.put("error", licenseCheckResult.getMessage());
            }
            // Set before the renderer takes the writer and starts output.
            response.setContentType("text/html;charset=utf-8");
            templateRenderer.render(hostAppService.getViewVelocityPath(), context, response.getWriter());
        } catch (Exception e) {
            // Also catches a NumberFormatException from parsing an oversized page number.
            log.error(e);
            response.sendError(500);
        }
    }

    /**
     * Returns null when the criteria have no user filter. Otherwise each user key maps to an
     * option: the "<unknown>" marker maps to the shared unknown-user option, and any other key is
     * looked up as a profile.
     */
    private Set<DataOption> getUsers(RecordCriteria criteria) {
        Set<DataOption> result = null;

        Set<String> users = criteria.getUsers();
        if (users != null) {
            result = criteria.getUsers().stream().map(userKey -> {
                UserProfile userProfile = null;
                if (!"<unknown>".equals(userKey)) {   //TODO: move all occurrences of "<unknown>" to constant
                    userProfile = userUtils.getUserProfile(new UserKey(userKey));
                    String username = null;
                    if (userProfile != null) {
                        username = userProfile.getUsername();
                    }
                    // When no profile is found the option carries a null username next to the key.
                    return DataOption.create(userKey, username);
                }
                return DatabaseDataOptionsProvider.UNKNOWN_USER_DATA_OPTION;
            }).collect(Collectors.toSet());
        }
        return result;
    }
}
