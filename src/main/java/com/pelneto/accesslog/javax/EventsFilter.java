/*
 * Servlet filter that watches HTTP requests and turns each suitable one into access-log records.
 * doFilter asks AdditionalFilter whether the request is of interest and which bodies are needed,
 * checks the license, wraps the response so its status (and its body when required) can be read
 * later, and passes the request down the chain. Records are parsed after the chain returns, on a
 * shared thread pool, except that preprocess requests are parsed before the chain and
 * knowledge-base article views on the request thread. init must run before doFilter, because it
 * creates the pool.
 */
package com.pelneto.accesslog.javax;

import com.atlassian.annotations.security.AnonymousSiteAccess;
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
import com.pelneto.accesslog.javax.responseparsers.ContentCachingResponseWrapper;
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

@AnonymousSiteAccess
public class EventsFilter implements Filter {
    /**
     * Time in milliseconds of the last license warning; starting at 0 lets the first failure log
     * at once and later ones at most every five minutes.
     */
    private long lastReportedTime = 0;

    private static final FormattingLogger log = FormattingLogger.getLogger(EventsFilter.class);

    /**
     * Appended to the context path and matched against the whole decoded URI; matching requests
     * are parsed synchronously in parseRecords.
     */
    public static final String REGEXP_KNOWLEDGEBASE_ARTICLES_REMOTEPAGEVIEW_URI = "/rest/servicedesk/knowledgebase/latest/articles/remotepageview.*";
    /**
     * Core size, maximum size and idle minutes for threads above the core; with the unbounded
     * queue built in init, ThreadPoolExecutor queues extra tasks instead of starting threads
     * beyond the core count.
     */
    private static final int MIN_THREADS_NUMBER = 10;
    private static final int MAX_THREADS_NUMBER = 50;
    private static final int ADDITIONAL_THREADS_KEEP_ALIVE_TIME = 10;

    /**
     * Maps a URI regex, appended to the context path, to the HTTP method that must match exactly;
     * matching requests are parsed before the chain runs instead of after it.
     */
    public static final ImmutableMap<String, String> PREPROCESS_EVENTS = ImmutableMap.of(
            "/rest/(insight|assets|insight-am)/[^/]+/attachments/(?<id>\\d+)/?",
            "DELETE"
    );

    private FilterConfig config;

    private final UserManager userManager;
    private final RecordsParser recordsParser;
    private final AccessLogWriter accessLogWriter;
    private final AdditionalFilter additionalFilter;
    private final LicenseChecker licenseChecker;

    /**
     * Created in init and shut down in destroy; shutdown still runs tasks already queued but
     * accepts no new ones.
     */
    private ThreadPoolExecutor threadPoolExecutor;
    /**
     * The JVM-wide handler that init replaced, put back by destroy.
     */
    private Thread.UncaughtExceptionHandler previousUncaughtExceptionHandler;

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

    @Override
    public void init(FilterConfig config) throws ServletException {
        this.config = config;
        this.threadPoolExecutor = new ThreadPoolExecutor(
                MIN_THREADS_NUMBER,
                MAX_THREADS_NUMBER,
                ADDITIONAL_THREADS_KEEP_ALIVE_TIME, TimeUnit.MINUTES,
                new LinkedBlockingQueue<>()
        );
        previousUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Replaces the JVM-wide default, so uncaught exceptions from any thread without its own
        // handler, pool workers included, are logged through this class.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> log.error(e));
    }

    @Override
    public void destroy() {
        this.config = null;
        this.threadPoolExecutor.shutdown();
        Thread.setDefaultUncaughtExceptionHandler(previousUncaughtExceptionHandler);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        if (request instanceof HttpServletRequest && response instanceof HttpServletResponse) {
            HttpServletRequest currentRequest = (HttpServletRequest) request;
            HttpServletResponse httpResponse = (HttpServletResponse) response;

            // The adapter keeps the original request even after currentRequest is swapped for the
            // body-reading wrapper below.
            JavaxHttpRequestAdapter javaxHttpRequestAdapter = new JavaxHttpRequestAdapter(currentRequest);

            boolean isRequestSuitable = false;
            boolean isLicenseCheckResultOk = false;
            boolean isResponseBodyRequired = false;
            String requestBody = null;
            try {
                // The body is read once into requestBody, and the wrapper replaces currentRequest,
                // so the chain receives the wrapper rather than the original.
                if (additionalFilter.isRequestBodyRequired(javaxHttpRequestAdapter)) {
                    MultiReadHttpServletRequest multiReadHttpServletRequest = new MultiReadHttpServletRequest(currentRequest);
                    requestBody = multiReadHttpServletRequest.getBody();
                    currentRequest = multiReadHttpServletRequest;
                }

                isRequestSuitable = additionalFilter.isRequestSuitable(javaxHttpRequestAdapter);
                if (!isRequestSuitable) {
                    log.debug("Request has been intercepted but should not be processed.");
                    //  the finally block still passes the request down the chain
                    return;
                }

                // The license is checked only for suitable requests; when it fails, the response
                // stays unwrapped and no records are parsed.
                LicenseCheckResult licenseCheckResult = licenseChecker.checkLicense();
                isLicenseCheckResultOk = licenseCheckResult.isOk();
                if (isLicenseCheckResultOk) {
                    isResponseBodyRequired = additionalFilter.isResponseBodyRequired(javaxHttpRequestAdapter);
                    // Exactly one wrapper is chosen here, and parseRecords casts the response by
                    // the same isResponseBodyRequired flag, so the two places must stay in step.
                    if (isResponseBodyRequired) {
                        httpResponse = new ContentCachingResponseWrapper(httpResponse);
                    } else {
                        httpResponse = new StatusExposingServletResponse(httpResponse);
                    }
                } else {
                    // 5 * 60 * 1000 is 300000 ms: with lastReportedTime at 0 the first failure
                    // logs, and a second failure 60000 ms later stays silent.
                    if (System.currentTimeMillis() - lastReportedTime > 5 * 60 * 1000) {
                        log.warn("Access logging disabled due to the following reason: %s", licenseCheckResult.getMessage());
                        lastReportedTime = System.currentTimeMillis();
                    }
                }
            } catch (Exception e) {
                log.error(e, "An exception occurred when processing event.");
                // Clearing the flag stops both parse calls in finally, so a response that may not
                // have been wrapped is never cast in parseRecords.
                isRequestSuitable = false;
            } finally {
                boolean alreadyProcessed = false;
                // Preprocess requests are parsed before chain.doFilter, before any response is
                // produced, and alreadyProcessed prevents a second parse afterwards.
                if (isLicenseCheckResultOk && isRequestSuitable) {
                    if (isRequestShouldBePreprocessed(currentRequest)) {
                        alreadyProcessed = true;

                        parseRecords(isResponseBodyRequired, currentRequest, httpResponse, requestBody, true);
                    }
                }

                try {
                    //  assuming chain.doFilter will send the output to client, so we can only capture the output from that point
                    chain.doFilter(currentRequest, httpResponse);
                } finally {
                    // Runs even when the chain throws, so the request is still logged; the
                    // exception then carries on to the caller.
                    if (isLicenseCheckResultOk && isRequestSuitable && !alreadyProcessed) {
                        parseRecords(isResponseBodyRequired, currentRequest, httpResponse, requestBody, false);
                    }
                    // Sends the held-back body when parseRecords did not read it after the chain.
                    if (httpResponse instanceof ContentCachingResponseWrapper) {
                        ((ContentCachingResponseWrapper) httpResponse).getContent();
                    }
                }
            }
        } else {
            // Non-HTTP traffic passes through untouched and never produces a record.
            chain.doFilter(request, response);
            log.info("Either request or response are non-HTTP. Don't know how to deal with them, so just skipping.");
        }
    }

    private boolean isRequestShouldBePreprocessed(HttpServletRequest request) {
        for (Map.Entry<String, String> entry : PREPROCESS_EVENTS.entrySet()) {
            // String.matches needs the whole decoded URI to match: with context /app, a DELETE to
            // /app/rest/assets/1.0/attachments/42 matches, while a GET or a trailing /x does not.
            if (RequestUtils.decode(request.getRequestURI()).matches(request.getContextPath().concat(entry.getKey())) &&
                    entry.getValue().equals(request.getMethod())) {
                return true;
            }
        }
        return false;
    }

    private boolean isConfluenceBaseArticleView(RequestData requestData) {
        return RequestUtils.decode(requestData.getUri())
                .matches(requestData.getContextPath()
                        .concat(REGEXP_KNOWLEDGEBASE_ARTICLES_REMOTEPAGEVIEW_URI));
    }

    /**
     * Builds request and response data on the calling thread, then writes records either
     * synchronously or through the pool; exceptions raised here are logged and swallowed.
     */
    private void parseRecords(boolean isResponseBodyRequired, HttpServletRequest httpRequest, HttpServletResponse httpResponse, @Nullable String requestBody, boolean isPreprocess) {
        try {
            // Read before any hand-off to the pool, together with the rest of the request data
            // below.
            UserKey userKey = userManager.getRemoteUserKey();

            // Checked again on the request passed in, which may be the body-reading wrapper rather
            // than the original.
            if (additionalFilter.isRequestSuitable(new JavaxHttpRequestAdapter(httpRequest))) {
                RequestData requestData = JavaxRequestDataFactory.create(httpRequest, userKey, requestBody);

                String responseBody = null;
                ImmutableListMultimap<String, String> responseHeaders = ImmutableListMultimap.of();

                int responseStatus;

                // For the caching wrapper the body and status are read but the headers stay empty;
                // otherwise only the status and headers are captured.
                if (isResponseBodyRequired) {
                    ContentCachingResponseWrapper responseWrapper = (ContentCachingResponseWrapper) httpResponse;
                    responseBody = getContent(responseWrapper).orElse(null);
                    responseStatus = responseWrapper.getStatus();
                } else {
                    StatusExposingServletResponse statusExposingServletResponse = (StatusExposingServletResponse) httpResponse;
                    responseStatus = statusExposingServletResponse.getStatusCode();
                    responseHeaders = JavaxRecordParserUtils.createResponseHeadersForEventsFilterResponse(httpRequest, statusExposingServletResponse);
                }

                ResponseData responseData = ResponseData.create(responseStatus, responseBody, responseHeaders);

                // Ordinary requests are parsed and written on the pool so the request thread does
                // not wait; preprocess calls and knowledge-base article views are written before
                // this method returns.
                if (!isPreprocess && !isConfluenceBaseArticleView(requestData)) {
                    threadPoolExecutor.execute(() ->
                            accessLogWriter.write(recordsParser.parseRecords(requestData, responseData)));
                } else{
                    accessLogWriter.write(recordsParser.parseRecords(requestData, responseData));
                }
            }
        } catch (Exception e) {
            log.error(e, "An exception occurred when parsing records.");
        }
    }

    /**
     * Turns a null body into an empty Optional.
     */
    private static Optional<String> getContent(ContentCachingResponseWrapper responseWrapper) {
        return Optional.ofNullable(responseWrapper.getContent());
    }
}
