/*
 * Logs HTTP requests by wrapping them on the way through the servlet chain. For each HTTP request
 * it asks AdditionalFilter whether the request should be logged and whether request or response
 * bodies must be captured. It then checks the license and wraps the response so its status, and if
 * needed its body, can be read after the chain. It builds RequestData and ResponseData and passes
 * them to RecordsParser, with the result going to AccessLogWriter, either on the request thread or
 * on a pool. init must run before doFilter because it creates that pool, and destroy shuts the
 * pool down.
 */
package com.pelneto.accesslog.jakarta;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.pelneto.accesslog.common.AdditionalFilter;
import com.pelneto.accesslog.common.RequestData;
import com.pelneto.accesslog.common.ResponseData;
import com.pelneto.accesslog.common.logwriters.AccessLogWriter;
import com.pelneto.accesslog.common.recordparser.RecordsParser;
import com.pelneto.accesslog.common.util.FormattingLogger;
import com.pelneto.accesslog.common.util.LicenseCheckResult;
import com.pelneto.accesslog.common.util.LicenseChecker;
import com.pelneto.accesslog.common.util.RequestUtils;
import com.pelneto.accesslog.jakarta.responseparsers.ContentCachingResponseWrapper;
import com.pelneto.accesslog.jakarta.util.JakartaRecordParserUtils;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * The {@code EventsFilter} class is a servlet filter that is used to record
 * events in the system. It intercepts incoming HTTP requests and captures
 * relevant data about the request and the corresponding response.
 * This data can then be used to create record events, which are logged.
 *
 */
@UnrestrictedAccess
public class EventsFilter implements Filter {

    /**
     * Time in milliseconds of the last license warning. The warning is written at most once per
     * 300_000 ms, and the starting value of 0 lets the first failed check log at once.
     */
    private long lastReportedTime = 0;

    private static final FormattingLogger log = FormattingLogger.getLogger(EventsFilter.class);

    /**
     * Matched against the decoded request URI after the context path is prefixed. Matching
     * requests are written synchronously in parseRecords.
     */
    public static final String REGEXP_KNOWLEDGEBASE_ARTICLES_REMOTEPAGEVIEW_URI =
      "/rest/servicedesk/knowledgebase/latest/articles/remotepageview.*";

    private static final int MIN_THREADS_NUMBER = 10;

    private static final int MAX_THREADS_NUMBER = 50;

    private static final int ADDITIONAL_THREADS_KEEP_ALIVE_TIME = 10;  // in minutes


    /**
     * Keys are URI patterns, relative to the context path, and values are the exact HTTP method.
     * For example, with context path "/jira", a DELETE to "/jira/rest/assets/1.0/attachments/42"
     * matches, so it is logged before the chain runs.
     */
    public static final ImmutableMap<String, String> PREPROCESS_EVENTS = ImmutableMap.of(
      "/rest/(insight|assets|insight-am)/[^/]+/attachments/(?<id>\\d+)/?", "DELETE");

    private FilterConfig config;

    private final UserManager userManager;
    private final RecordsParser recordsParser;
    private final AccessLogWriter accessLogWriter;
    private final AdditionalFilter additionalFilter;
    private final LicenseChecker licenseChecker;
    private ThreadPoolExecutor threadPoolExecutor;
    /**
     * The JVM-wide handler that init replaced, put back by destroy.
     */
    private Thread.UncaughtExceptionHandler previousUncaughtExceptionHandler;

    /**
     * recordsParser is chosen by its Spring bean name "recordsParser".
     */
    public EventsFilter(UserManager userManager,
                        @Qualifier("recordsParser") RecordsParser recordsParser,
                        AccessLogWriter accessLogWriter,
                        AdditionalFilter additionalFilter,
                        PluginLicenseManager pluginLicenseManager,
                        LicenseChecker licenseChecker) {
        this.userManager = userManager;
        this.recordsParser = recordsParser;
        this.accessLogWriter = accessLogWriter;
        this.additionalFilter = additionalFilter;
        this.licenseChecker = licenseChecker;
    }

    /**
     * Besides creating the pool, this replaces the JVM-wide default uncaught exception handler.
     * Every thread without its own handler then logs uncaught errors through this class's logger
     * until destroy runs.
     */
    @Override
    public void init(final FilterConfig config) throws ServletException {
        this.config = config;
        // The queue is unbounded, so execute does not reject tasks because of queue capacity.
        threadPoolExecutor = new ThreadPoolExecutor(
          MIN_THREADS_NUMBER,
          MAX_THREADS_NUMBER,
          ADDITIONAL_THREADS_KEEP_ALIVE_TIME,
          TimeUnit.MINUTES,
          new LinkedBlockingQueue<>());
        // The handler is saved before it is replaced, so destroy can put the same one back.
        previousUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> log.error(e));
    }

    @Override
    public void destroy() {
        this.config = null;
        // shutdown lets queued log tasks finish but refuses new ones. A later execute would throw,
        // and parseRecords catches and logs that.
        threadPoolExecutor.shutdown();
        Thread.setDefaultUncaughtExceptionHandler(previousUncaughtExceptionHandler);
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
            throws IOException, ServletException {

        // Non-HTTP traffic passes through unchanged and is never logged.
        if (!(request instanceof HttpServletRequest) || !(response instanceof HttpServletResponse)) {
            chain.doFilter(request, response);
            log.info("Either request or response are non-HTTP. Don't know how to deal with them, so just skipping.");
            return;
        }

        HttpServletRequest filteredRequest = (HttpServletRequest) request;
        HttpServletResponse filteredResponse = (HttpServletResponse) response;
        JakartaHttpRequestAdapter jakartaHttpRequestAdapter = new JakartaHttpRequestAdapter(filteredRequest);
        // These flags start false so that if anything throws before they are set, the finally
        // block still runs the chain but records nothing.
        boolean isRequestSuitable = false;
        boolean isLicenseCheckResultOk = false;

        boolean isResponseBodyRequired = false;
        String requestBody = null;
        try {
            // The wrapper replaces filteredRequest, so both the chain and parseRecords receive it
            // instead of the original request.
            if (additionalFilter.isRequestBodyRequired(jakartaHttpRequestAdapter)) {
                MultiReadHttpServletRequest multiReadHttpServletRequest = new MultiReadHttpServletRequest(filteredRequest);
                requestBody = multiReadHttpServletRequest.getBody();
                filteredRequest = multiReadHttpServletRequest;
            }

            isRequestSuitable = additionalFilter.isRequestSuitable(jakartaHttpRequestAdapter);
            // Returning here still runs the finally block, so the chain executes. Because the flag
            // is false, nothing is logged.
            if (!isRequestSuitable) {
                log.debug("Request has been intercepted but should not be processed.");
                return;
            }

            LicenseCheckResult licenseCheckResult = licenseChecker.checkLicense();
            isLicenseCheckResultOk = licenseCheckResult.isOk();
            // The response is wrapped only when the license is OK. parseRecords casts the response
            // to one of these two wrappers, so it must run only under this flag, and the finally
            // block guarantees that.
            if (isLicenseCheckResultOk) {
                isResponseBodyRequired = additionalFilter.isResponseBodyRequired(jakartaHttpRequestAdapter);
                if (isResponseBodyRequired) {
                    filteredResponse = new ContentCachingResponseWrapper(filteredResponse);
                } else {
                    filteredResponse = new StatusExposingServletResponse(filteredResponse);
                }
            } else if (System.currentTimeMillis() - lastReportedTime > 300_000) {
                log.warn("Access logging disabled due to the following reason: %s", licenseCheckResult.getMessage());
                lastReportedTime = System.currentTimeMillis();
            }
        } catch (Exception e) {
            log.error(e, "An exception occurred when processing event.");
            // The suitability flag is cleared so a failure during setup skips logging but still
            // lets the request through.
            isRequestSuitable = false;
        } finally {

            boolean alreadyProcessed = false;
            // we must cover some requests that deletes information at the moment of request (ex: DELETE)
            // but we want to log that information after, so we must get some request details before
            // the request is executed (happens inside chain.doFilter)
            if (isLicenseCheckResultOk && isRequestSuitable && isRequestShouldBePreprocessed(filteredRequest)) {
                alreadyProcessed = true;
                parseRecords(isResponseBodyRequired, filteredRequest, filteredResponse,requestBody, true);
            }

            // The inner try/finally makes sure logging and body release run even when the chain
            // throws. The exception still propagates to the caller.
            try {
                chain.doFilter(filteredRequest, filteredResponse);
            } finally {
                if (isLicenseCheckResultOk && isRequestSuitable) {
                    // alreadyProcessed stops a second record for a request that was logged before
                    // the chain.
                    if (!alreadyProcessed) {
                        parseRecords(isResponseBodyRequired, filteredRequest, filteredResponse, requestBody, false);
                    }
                }
                // Sends the held-back body when parseRecords did not read it after the chain.
                if (filteredResponse instanceof ContentCachingResponseWrapper) {
                    ((ContentCachingResponseWrapper) filteredResponse).getContent();
                }
            }
        }
    }

   /**
    * Each pattern is prefixed with the context path and must match the whole decoded URI, because
    * String.matches anchors both ends. The method comparison is exact and case-sensitive.
    */
   private boolean isRequestShouldBePreprocessed(HttpServletRequest request) {
      for (Map.Entry<String, String> entry : PREPROCESS_EVENTS.entrySet()) {
        if (RequestUtils.decode(request.getRequestURI()).matches(request.getContextPath().concat(entry.getKey()))
          && entry.getValue().equals(request.getMethod())) {
          return true;
        }
      }
      return false;
    }

    /**
     * The trailing ".*" lets any path after "remotepageview" match as well.
     */
    private boolean isConfluenceBaseArticleView(RequestData requestData) {
        return RequestUtils.decode(requestData.getUri()).matches(
                requestData.getContextPath().concat(REGEXP_KNOWLEDGEBASE_ARTICLES_REMOTEPAGEVIEW_URI)
        );
    }

    /**
     * Suitability is checked again here because this call usually runs after the chain.
     * isResponseBodyRequired must match the wrapper doFilter installed, or the cast fails and is
     * logged. Every exception is caught, so a logging failure never reaches the client.
     */
    private void parseRecords(boolean isResponseBodyRequired, HttpServletRequest httpRequest,
                              HttpServletResponse httpResponse, @Nullable String requestBody,
                              boolean isPreprocess) {
        try {
            UserKey userKey = userManager.getRemoteUserKey();

            if (!additionalFilter.isRequestSuitable(new JakartaHttpRequestAdapter(httpRequest))) {
                return;
            }

            // RequestData and ResponseData are fully built here on the request thread. The pool
            // task captures only these two values, not the servlet objects.
            RequestData requestData = JakartaRequestDataFactory.create(httpRequest, userKey, requestBody);

            String responseBody = null;
            int responseStatus;
            // Stays empty on the body-capturing path; only the status-exposing path collects
            // response headers.
            ImmutableListMultimap<String, String> responseHeaders = ImmutableListMultimap.of();

            if (isResponseBodyRequired) {
                final ContentCachingResponseWrapper responseWrapper = (ContentCachingResponseWrapper) httpResponse;
                responseBody = getContent(responseWrapper).orElse(null);
                responseStatus = responseWrapper.getStatus();
            } else {
                final StatusExposingServletResponse statusExposingServletResponse =
                        (StatusExposingServletResponse) httpResponse;
                responseStatus = statusExposingServletResponse.getStatusCode();
                responseHeaders = JakartaRecordParserUtils.createResponseHeadersForEventsFilterResponse(httpRequest,
                        statusExposingServletResponse);
            }
            ResponseData responseData =
                                ResponseData.create(
                                        responseStatus,
                                        responseBody,
                                        responseHeaders
                                );

            // Preprocessed and remote-page-view records are written before this method returns;
            // all others are queued to the pool.
            if (isPreprocess || isConfluenceBaseArticleView(requestData)) {
                accessLogWriter.write(recordsParser.parseRecords(requestData, responseData));
            } else {
                threadPoolExecutor.execute(
                                () -> accessLogWriter.write(recordsParser.parseRecords(requestData, responseData))
                );
            }

        } catch (Exception e) {
            log.error(e, "An exception occurred when parsing records.");
        }
    }

    /**
     * Converts a null body from the wrapper into an empty Optional, which the caller turns back
     * into null.
     */
    private static Optional<String> getContent(ContentCachingResponseWrapper responseWrapper) {
        return Optional.ofNullable(responseWrapper.getContent());
    }
}
