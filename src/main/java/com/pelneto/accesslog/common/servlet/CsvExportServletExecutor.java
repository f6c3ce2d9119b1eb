/*
 * Streams access records to the browser as a downloadable CSV file. doGet runs the global access
 * gate and then the per-user gate, and stops if either one sent a redirect. Otherwise it sets the
 * content type and an attachment file name built from the host application name and the current
 * time. It then writes a UTF-8 byte order mark, followed by either one row holding the license
 * message or a header row and one row per record. DataLayer.readRecords feeds each record through
 * a callback into parseRecordParams, so rows are written as they are read.
 */
package com.pelneto.accesslog.common.servlet;

import au.com.bytecode.opencsv.CSVWriter;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.pelneto.accesslog.HostAppService;
import com.pelneto.accesslog.common.RecordCriteria;
import com.pelneto.accesslog.common.database.DataLayer;
import com.pelneto.accesslog.common.rest.AccessRecordApi;
import com.pelneto.accesslog.common.util.FormattingLogger;
import com.pelneto.accesslog.common.util.LicenseCheckResult;
import com.pelneto.accesslog.common.util.LicenseChecker;
import com.pelneto.accesslog.common.util.RequestUtils;
import com.pelneto.accesslog.common.util.UserRedirect;
import com.pelneto.accesslog.common.util.UserUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class CsvExportServletExecutor {
    /**
     * Joda-Time pattern: year, month and day digits, a dash, then 24-hour hour, minute and second
     * digits, so exported file names sort by time.
     */
    private static final String DATE_TIME_FORMAT = "yyyyMMdd-HHmmss";
    /**
     * The first placeholder takes the application name and the second the timestamp, e.g. name
     * "app" gives app-access-log-<stamp>.csv.
     */
    private static final String FILE_NAME_FORMAT = "%s-access-log-%s.csv";
    private static final String CONTENT_TYPE = "text/csv;charset=UTF-8";
    private static final String CONTENT_DISPOSITION_HEADER = "Content-Disposition";
    private static final String CONTENT_DISPOSITION_VALUE_FORMAT = "attachment; filename=\"%s\"";

    private static final FormattingLogger log = FormattingLogger.getLogger(CsvExportServletExecutor.class);

    /**
     * Column order must match the array built in parseRecordParams.
     */
    private final static String[] CSV_HEADER = {"Time", "User", "Ip Address", "Content Type", "Content Id", "Action"};

    private final DataLayer dataLayer;
    private final I18nResolver i18nResolver;
    private final UserUtils userUtils;
    private final LicenseChecker licenseChecker;
    private final HostAppService hostAppService;
    private final UserRedirect userRedirect;
    private final GlobalAccessServletRedirectExecutor globalAccessServletRedirectExecutor;


    public CsvExportServletExecutor(DataLayer dataLayer, I18nResolver i18nResolver, UserUtils userUtils,
                                    HostAppService hostAppService, PluginLicenseManager pluginLicenseManager,
                                    UserRedirect userRedirect,
                                    GlobalAccessServletRedirectExecutor globalAccessServletRedirectExecutor) {
        this.dataLayer = dataLayer;
        this.i18nResolver = i18nResolver;
        this.userUtils = userUtils;
        // The license checker is built here from the license manager rather than injected.
        this.licenseChecker = new LicenseChecker(pluginLicenseManager, i18nResolver);
        this.hostAppService = hostAppService;
        this.userRedirect = userRedirect;
        this.globalAccessServletRedirectExecutor = globalAccessServletRedirectExecutor;
    }

    public void doGet(GenericHttpRequest request, GenericHttpResponse response) {
        try {
            if (globalAccessServletRedirectExecutor.redirectIfNotAccessible(request, response)) {
                return;
            }
            if (userRedirect.redirectIfNotAllowed(request, response)) {
                return;
            }
            // Content type and disposition are set before getWriter and any output, because
            // headers cannot change once the body has started.
            response.setContentType(CONTENT_TYPE);

            String name = String.format(FILE_NAME_FORMAT, hostAppService.getApplicationName(),
                    DateTimeFormat.forPattern(DATE_TIME_FORMAT).print(DateTime.now()));

            response.setHeader(CONTENT_DISPOSITION_HEADER, String.format(CONTENT_DISPOSITION_VALUE_FORMAT, name));
            final PrintWriter printWriter = response.getWriter();
            //add UTF-8 BOM
            printWriter.print('\uFEFF');
            // The byte order mark goes to the raw writer before the CSV writer wraps it, so it
            // comes ahead of the first row. Closing the CSV writer at the end of this block also
            // closes the response writer.
            try (CSVWriter writer = new CSVWriter(printWriter)) {
                // The license is checked only after the headers are set, so an invalid license
                // still downloads a file, with the message as its only cell.
                LicenseCheckResult licenseCheckResult = licenseChecker.checkLicense();
                if (!licenseCheckResult.isOk()) {
                    log.error("Access logging disabled due to the following reason: %s", licenseCheckResult.getMessage());
                    writer.writeNext(new String[]{licenseCheckResult.getMessage()});
                } else {
                    // Null when the parameter is absent; it is then passed on as null rather than
                    // as an empty list.
                    String[] sortParams = request.getParameterValues("sortParams");

                    writer.writeNext(CSV_HEADER);
                    dataLayer.readRecords(
                            RecordCriteria.create(request),
                            RequestUtils.parseSortParams(sortParams != null ? Arrays.asList(sortParams) : null),
                            record -> writer.writeNext(this.parseRecordParams(record))
                    );
                }
            }
        } catch (IOException e) {
            // Covers failures from getWriter and from writing rows. Part of the file may already
            // have been sent.
            log.error(e, "IO error while exporting records to CSV file.");
        }
    }

    /**
     * Builds one row in CSV_HEADER order. Content type and action are message keys resolved to
     * display text, and a null user becomes the same marker the log view checks for.
     */
    private String[] parseRecordParams(AccessRecordApi record) {
        String user = record.getUser();

        return new String[]{
                record.getTime(),
                user != null ? user : "<unknown>",   //TODO: move to constant
                record.getIpAddress(),
                i18nResolver.getText(record.getContentType()),
                record.getContentId(),
                i18nResolver.getText(record.getAction())
        };
    }
}
