/*
 * Streams the access records that match the request's query parameters to the browser as a
 * downloadable CSV file. doGet runs the global access redirect and the user check first. It then
 * sets the download headers, writes a byte-order mark, and writes either one license-error row or
 * a header row followed by one row per record from the data layer's callback. parseRecordParams
 * turns each record into a row and localizes its content type and action keys.
 */
package com.pelneto.accesslog.common.view;

import au.com.bytecode.opencsv.CSVWriter;

import com.atlassian.annotations.security.AdminOnly;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.pelneto.accesslog.HostAppService;
import com.pelneto.accesslog.common.database.DataLayer;
import com.pelneto.accesslog.common.rest.AccessRecordApi;
import com.pelneto.accesslog.common.servlet.GlobalAccessServletRedirect;
import com.pelneto.accesslog.common.util.FormattingLogger;
import com.pelneto.accesslog.common.util.LicenseCheckResult;
import com.pelneto.accesslog.common.util.LicenseChecker;
import com.pelneto.accesslog.common.util.RequestUtils;
import com.pelneto.accesslog.common.util.UserRedirect;
import com.pelneto.accesslog.common.util.UserUtils;
import com.pelneto.accesslog.javax.JavaxHttpRequestAdapter;
import com.pelneto.accesslog.javax.JavaxRecordCriteriaFactory;
import com.pelneto.accesslog.javax.rest.JavaxHttpResponseAdapter;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * A servlet to export access records into CSV file.
 * Query parameters are the search criteria.
 */
@AdminOnly
public class CsvExportServlet extends HttpServlet {
    /**
     * Year, month, day, then 24-hour hour, minute and second with only a dash between date and
     * time, so file names sort by export time.
     */
    private static final String DATE_TIME_FORMAT = "yyyyMMdd-HHmmss";
    /**
     * The first placeholder is the host application name and the second is the timestamp, so a
     * name "App" gives "App-access-log-<timestamp>.csv".
     */
    private static final String FILE_NAME_FORMAT = "%s-access-log-%s.csv";
    private static final String CONTENT_TYPE = "text/csv;charset=UTF-8";
    private static final String CONTENT_DISPOSITION_HEADER = "Content-Disposition";
    /**
     * "attachment" makes the browser save the response as a file rather than display it, and the
     * quotes keep a name with spaces intact.
     */
    private static final String CONTENT_DISPOSITION_VALUE_FORMAT = "attachment; filename=\"%s\"";
    private static final FormattingLogger log = FormattingLogger.getLogger(CsvExportServlet.class);
    /**
     * The column order must match the array that parseRecordParams builds for each record.
     */
    private static final String[] CSV_HEADER = new String[]{"Time", "User", "Ip Address", "Content Type", "Content Id", "Action"};

    private final DataLayer dataLayer;
    private final I18nResolver i18nResolver;
    private final UserUtils userUtils;
    private final UserRedirect userRedirect;
    private final LicenseChecker licenseChecker;
    private final HostAppService hostAppService;
    private final GlobalAccessServletRedirect globalAccessServletRedirect;

    public CsvExportServlet(DataLayer dataLayer, I18nResolver i18nResolver, UserUtils userUtils, UserRedirect userRedirect,
                            HostAppService hostAppService, GlobalAccessServletRedirect globalAccessServletRedirect,
                            PluginLicenseManager pluginLicenseManager) {
        this.dataLayer = dataLayer;
        this.i18nResolver = i18nResolver;
        this.userUtils = userUtils;
        this.userRedirect = userRedirect;
        this.licenseChecker = new LicenseChecker(pluginLicenseManager, i18nResolver);
        this.hostAppService = hostAppService;
        this.globalAccessServletRedirect = globalAccessServletRedirect;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        try {
            // Both checks must run before any header or body is written, because a redirect needs
            // a response that has not been committed yet.
            if (globalAccessServletRedirect.redirectIfNotAccessible(request, response)) {
                return;
            }
            if (userRedirect.redirectIfNotAllowed(new JavaxHttpRequestAdapter(request), new JavaxHttpResponseAdapter(response))) {
                return;
            }
            // The content type, with its UTF-8 charset, is set before getWriter is called so that
            // the writer encodes with that charset.
            response.setContentType(CONTENT_TYPE);
            String filename = String.format(FILE_NAME_FORMAT, hostAppService.getApplicationName(), DateTimeFormat.forPattern(DATE_TIME_FORMAT).print(DateTime.now()));
            response.setHeader(CONTENT_DISPOSITION_HEADER, String.format(CONTENT_DISPOSITION_VALUE_FORMAT, filename));
            PrintWriter printWriter = response.getWriter();
            // U+FEFF is written first as a UTF-8 byte-order mark so that spreadsheet programs
            // detect the encoding.
            printWriter.print('\ufeff');
            // try-with-resources closes the CSVWriter, and with it the response writer, on every
            // path, including the early license return.
            try (CSVWriter writer = new CSVWriter(printWriter)) {
                LicenseCheckResult licenseCheckResult = licenseChecker.checkLicense();
                // With a failed license check the file still downloads, but it holds only one row
                // with the message and no header.
                if (!licenseCheckResult.isOk()) {
                    log.error("Access logging disabled due to the following reason: %s", licenseCheckResult.getMessage());
                    writer.writeNext(new String[]{licenseCheckResult.getMessage()});
                    return;
                }

                // sortParams may be repeated. When it is absent, null is passed on to
                // parseSortParams rather than an empty list.
                String[] sortParams = request.getParameterValues("sortParams");
                writer.writeNext(CSV_HEADER);
                // Each record is written by the callback as the data layer supplies it, after the
                // header row.
                dataLayer.readRecords(JavaxRecordCriteriaFactory.create(request), RequestUtils.parseSortParams(sortParams != null ? Arrays.asList(sortParams) : null),
                        record -> writer.writeNext(parseRecordParams(record)));
            }
        } catch (IOException e) {
            // IO errors are only logged, because by this point headers or part of the file may
            // already have been sent.
            log.error(e, "IO error while exporting records to CSV file.");
        }
    }

    /**
     * Builds one row in CSV_HEADER order. A null user becomes "<unknown>", the same marker
     * LogViewServlet treats as the unknown user, and the content type and action are resolved as
     * i18n keys.
     */
    private String[] parseRecordParams(AccessRecordApi record) {
        String user = record.getUser();
        return new String[]{record.getTime(), user != null ? user : "<unknown>", record.getIpAddress(),
                i18nResolver.getText(record.getContentType()), record.getContentId(), i18nResolver.getText(record.getAction())};
    }
}
