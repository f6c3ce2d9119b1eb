/*
 * Servlet filter that passes every request down the chain and, for HTTP requests that pass the
 * additional filter and the license check, builds a request/response record and hands it to the
 * access log writer. doFilter decides whether the request is suitable, whether the license is
 * valid and whether bodies are needed, and wraps the request and response so their bodies and
 * status can be read. It then calls parseRecords before the chain for preprocessed events, or
 * after it otherwise. init must run before doFilter and destroy, since it creates the write pool
 * and swaps the JVM-wide uncaught exception handler that destroy restores.
 */
package com.pelneto.accesslog.common.filter;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.pelneto.accesslog.common.AdditionalFilter;
import com.pelneto.accesslog.common.RequestData;
import com.pelneto.accesslog.common.ResponseData;
import com.pelneto.accesslog.common.filter.responseparsers.ContentCachingResponseWrapper;
import com.pelneto.accesslog.common.logwriters.AccessLogWriter;
import com.pelneto.accesslog.common.recordparser.RecordsParser;
import com.pelneto.accesslog.common.util.FormattingLogger;
import com.pelneto.accesslog.common.util.LicenseCheckResult;
import com.pelneto.accesslog.common.util.LicenseChecker;
import com.pelneto.accesslog.common.util.RequestUtils;
import com.pelneto.accesslog.javax.JavaxHttpRequestAdapter;
import com.pelneto.accesslog.javax.JavaxRequestDataFactory;
import com.pelneto.accesslog.javax.MultiReadHttpServletRequest;
import com.pelneto.accesslog.javax.StatusExposingServletResponse;
import com.pelneto.accesslog.javax.util.JavaxRecordParserUtils;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Qualifier;

@UnrestrictedAccess
public class EventsFilter implements Filter {

    /**
     * Epoch milliseconds of the last license warning; because it starts at 0, the first failed
     * check logs at once.
     */
    private long lastReportedTime = 0;
    private static final FormattingLogger log = FormattingLogger.getLogger(EventsFilter.class);

    public final static String REGEXP_KNOWLEDGEBASE_ARTICLES_REMOTEPAGEVIEW_URI =
                    "/rest/servicedesk/knowledgebase/latest/articles/remotepageview.*";

    private final static int MIN_THREADS_NUMBER = 10;
    private final static int MAX_THREADS_NUMBER = 50;
    private final static int ADDITIONAL_THREADS_KEEP_ALIVE_TIME = 10;
    /**
     * Maps a URI regex, appended to the context path, to the one HTTP method that makes a request
     * preprocessed, meaning it is logged before the chain runs. For example, DELETE
     * /rest/assets/1.0/attachments/42 matches, with or without a trailing slash.
     */
    public final static ImmutableMap<String, String> PREPROCESS_EVENTS = ImmutableMap.of(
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

    public EventsFilter(
            UserManager userManager,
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

    @Override
    public void init(FilterConfig config) throws ServletException {
        this.config = config;
        // With an unbounded LinkedBlockingQueue, ThreadPoolExecutor adds threads above the core
        // size only when the queue refuses a task. That happens only at Integer.MAX_VALUE queued
        // tasks, so normally up to 10 workers run and further writes wait in the queue.
        threadPoolExecutor = new ThreadPoolExecutor(MIN_THREADS_NUMBER,
                MAX_THREADS_NUMBER,
                ADDITIONAL_THREADS_KEEP_ALIVE_TIME,
                TimeUnit.MINUTES,
                new LinkedBlockingQueue<Runnable>());
        previousUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The handler is JVM-wide, not limited to the pool threads, so every thread without its
        // own handler logs uncaught exceptions here until destroy.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> log.error(e));
    }

    @Override
    public void destroy() {
        this.config = null;
        threadPoolExecutor.shutdown();
        Thread.setDefaultUncaughtExceptionHandler(previousUncaughtExceptionHandler);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // Non-HTTP traffic is passed on unchanged and never logged.
        if (!(request instanceof HttpServletRequest) || !(response instanceof HttpServletResponse)) {
                chain.doFilter(request, response);
                log.info("Either request or response are non-HTTP. Don't know how to deal with them, so just skipping.");
                return;
        }
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        boolean isRequestSuitable = false;
        boolean isLicenseCheckResultOk = false;
        boolean isResponseBodyRequired = false;
        String requestBody = null;

        // The early return for an unsuitable request and any exception both still reach the
        // finally block, which is where the chain is called, so skipping the log never skips the
        // request.
        try {
            // The wrapper replaces the original request, so the later suitability checks,
            // parseRecords and the chain all see the request whose body was already read here.
            if (additionalFilter.isRequestBodyRequired(new JavaxHttpRequestAdapter(httpRequest))) {
                MultiReadHttpServletRequest multiReadHttpServletRequest = new MultiReadHttpServletRequest(httpRequest);
                requestBody = multiReadHttpServletRequest.getBody();
                httpRequest = multiReadHttpServletRequest;
            }
            isRequestSuitable = additionalFilter.isRequestSuitable(new JavaxHttpRequestAdapter(httpRequest));
            if (!isRequestSuitable) {
                log.debug("Request has been intercepted but should not be processed.");
                return;
            }

            LicenseCheckResult licenseCheckResult = licenseChecker.checkLicense();
            isLicenseCheckResultOk = licenseCheckResult.isOk();

            if (isLicenseCheckResultOk) {
                isResponseBodyRequired = additionalFilter.isResponseBodyRequired(new JavaxHttpRequestAdapter(httpRequest));
                if (isResponseBodyRequired) {
                    // The wrapper chosen here must match isResponseBodyRequired, because
                    // parseRecords casts the response according to that same flag.
                    httpResponse = new ContentCachingResponseWrapper(httpResponse);
                } else {
                    httpResponse = new StatusExposingServletResponse(httpResponse);
                }
            } else if (System.currentTimeMillis() - lastReportedTime > 1000 * 60 * 5) {
                log.warn("Access logging disabled due to the following reason: %s", licenseCheckResult.getMessage());
                lastReportedTime = System.currentTimeMillis();
            }
        } catch (Exception ex) {
            log.error(ex, "An exception occurred when processing event.");
            // Clearing the flag turns off both logging steps in finally, so a failure here costs
            // only the record.
            isRequestSuitable = false;
        } finally {
            boolean alreadyProcessed = false;
            if (isLicenseCheckResultOk && isRequestSuitable) {
                // Here the record is taken before the downstream handler has produced a response.
                // With the body flag set, the wrapper has no stream or writer yet, so getContent
                // returns null and copies nothing. The getContent call after the chain then sends
                // the real body.
                if (isRequestShouldBePreprocessed(httpRequest)) {
                    alreadyProcessed = true;
                    parseRecords(isResponseBodyRequired, httpRequest, httpResponse, requestBody, true);
                }
            }

            try {
                chain.doFilter(httpRequest, httpResponse);
            } finally {
                // Being in a finally, the record is still attempted when the chain throws.
                if (isLicenseCheckResultOk && isRequestSuitable) {
                    if (!alreadyProcessed) {
                        parseRecords(isResponseBodyRequired, httpRequest, httpResponse, requestBody, false);
                    }
                }
                // Sends the held-back body when parseRecords did not read it after the chain.
                if (httpResponse instanceof ContentCachingResponseWrapper) {
                    ((ContentCachingResponseWrapper) httpResponse).getContent();
                }
            }
        }
    }

    /**
     * True only when the decoded URI fully matches the context path plus a key, and the method
     * equals that key's value case-sensitively. Example: with context /jira, DELETE
     * /jira/rest/insight/1.0/attachments/7 matches, but GET on the same URI does not.
     */
    private boolean isRequestShouldBePreprocessed(HttpServletRequest request) {
        for (Map.Entry<String, String> entry : PREPROCESS_EVENTS.entrySet()) {
            String uri = RequestUtils.decode(request.getRequestURI());
            String patternString = request.getContextPath().concat(entry.getKey());
            if (uri.matches(patternString) && entry.getValue().equals(request.getMethod())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same full-match rule on the RequestData URI, with no method check.
     */
    private boolean isConfluenceBaseArticleView(RequestData requestData) {
        String uri = RequestUtils.decode(requestData.getUri());
        String patternString = requestData.getContextPath().concat(REGEXP_KNOWLEDGEBASE_ARTICLES_REMOTEPAGEVIEW_URI);
        return uri.matches(patternString);
    }

    /**
     * Builds RequestData and ResponseData on the request thread, then writes the parsed records
     * either directly or through the pool. Exceptions raised here are logged and not thrown to
     * doFilter. Exceptions inside the pooled task are not caught here and go to the default
     * uncaught exception handler set in init.
     */
    private void parseRecords(boolean isResponseBodyRequired,
                              HttpServletRequest httpRequest,
                              HttpServletResponse httpResponse,
                              @Nullable String requestBody,
                              boolean isPreprocess) {
        try {
            UserKey userKey = userManager.getRemoteUserKey();

            // Suitability is asked again, and on the usual path the request is now in its state
            // after the chain.
            if (additionalFilter.isRequestSuitable(new JavaxHttpRequestAdapter(httpRequest))) {
                RequestData requestData = JavaxRequestDataFactory.create(httpRequest, userKey, requestBody);

                String responseBody = null;
                ImmutableListMultimap<String,String> responseHeaders = ImmutableListMultimap.of();
                int responseStatus;

                if (isResponseBodyRequired) {
                    ContentCachingResponseWrapper responseWrapper = (ContentCachingResponseWrapper) httpResponse;
                    // Reading the content of ContentCachingResponseWrapper is also what writes the
                    // buffered body to the client. doFilter reads it again when this is not reached.
                    responseBody = getContent(responseWrapper).orElse(null);
                    responseStatus = responseWrapper.getStatus();
                } else {
                    StatusExposingServletResponse statusExposingServletResponse = (StatusExposingServletResponse) httpResponse;
                    responseStatus = statusExposingServletResponse.getStatusCode();
                    responseHeaders = JavaxRecordParserUtils.createResponseHeadersForEventsFilterResponse(httpRequest, statusExposingServletResponse);
                }

                ResponseData responseData = ResponseData.create(responseStatus, responseBody, responseHeaders);
                // Preprocessed requests and knowledge base article views are written synchronously
                if(isPreprocess || isConfluenceBaseArticleView(requestData)) {
                    accessLogWriter.write(recordsParser.parseRecords(requestData, responseData));
                } else {
                    // The task captures only the finished data objects, not the servlet request or
                    // response.
                    threadPoolExecutor.execute(
                        () -> accessLogWriter.write(recordsParser.parseRecords(requestData, responseData)));
                }
            }
        } catch (Exception ex) {
            log.error(ex, "An exception occurred when parsing records.");
        }
    }

    /**
     * Content is null when nothing was written, or when the stream could not decode its bytes.
     */
    private static Optional<String> getContent(ContentCachingResponseWrapper responseWrapper) {
        return Optional.ofNullable(responseWrapper.getContent());
    }
}
