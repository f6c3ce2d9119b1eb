/*
 * One page of access records plus the navigation numbers and flags a pager needs, marshalled by
 * JAXB from its fields as a log element. Everything is computed once in the constructor from the
 * page's records, the start offset, the page number, the page size and the total count; the
 * getters only read. Page numbers are 1-based from START_PAGE, while startIndex is a 0-based
 * record offset.
 */
package com.pelneto.accesslog.common;

import com.pelneto.accesslog.common.rest.AccessRecordApi;
import com.pelneto.accesslog.common.util.MoreObjects;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "log")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class PagedAccessRecords {
    public static final Integer START_PAGE = 1;

    private List<AccessRecordApi> accessRecordsApi;
    private int pageNumber;
    private int totalSize;
    private int startResult;
    private int endResult;
    private int lastPage;
    private int prevPage;
    private int nextPage;
    private boolean onFirstPage;
    private boolean onLastPage;
    private boolean showPrevPage;
    private boolean showNextPage;
    private boolean showPrevEllipsis;
    private boolean showNextEllipsis;

    /**
     * Any call throws, so instances only come from the full constructor.
     */
    @SuppressWarnings("unused")
    public PagedAccessRecords() {
        throw new UnsupportedOperationException("No-arg constructor is just to make JAXB happy");
    }

    /**
     * Example: 10 records, startIndex 20, pageNumber 3, resultsPerPage 10 and totalSize 45 give
     * results 21 to 30, lastPage 5, prevPage 2 and nextPage 4. showPrevPage and showNextPage are
     * true, and both ellipsis flags are false.
     */
    public PagedAccessRecords(List<AccessRecordApi> accessRecordsApi, int startIndex, int pageNumber, int resultsPerPage, int totalSize) {
        this.accessRecordsApi = accessRecordsApi;
        this.pageNumber = pageNumber;
        this.totalSize = totalSize;

        startResult = startIndex + 1;
        endResult = startIndex + accessRecordsApi.size();
        // Ceiling of totalSize / resultsPerPage. With totalSize 0, truncating division gives -1/n
        // = 0, so lastPage is 1. A resultsPerPage of 0 throws ArithmeticException.
        lastPage = ((totalSize - 1) / resultsPerPage) + 1;
        onFirstPage = startIndex == 0;
        // Relies on the list holding exactly this page's records. For example, 5 records at
        // startIndex 40 give endResult 45, which equals a totalSize of 45.
        onLastPage = endResult == totalSize;

        // On the first page, prevPage keeps its default of 0, and on the last page nextPage does
        // the same.
        if (pageNumber > START_PAGE) {
            prevPage = pageNumber - 1;
        }
        // showPrevPage holds once prevPage is above START_PAGE. showPrevEllipsis holds once at
        // least one page lies between START_PAGE and prevPage; for example, page 4 has prevPage 3
        // with page 2 between them.
        showPrevPage = pageNumber > START_PAGE + 1;
        showPrevEllipsis = pageNumber > START_PAGE + 2;

        if (pageNumber < lastPage) {
            nextPage = pageNumber + 1;
        }
        // Mirror of the previous checks against lastPage. For example, with lastPage 5, page 2
        // shows nextPage 3 and an ellipsis for page 4, while page 3 shows no ellipsis.
        showNextPage = pageNumber < lastPage - 1;
        showNextEllipsis = pageNumber < lastPage - 2;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("accessRecords", accessRecordsApi)
                .add("pageNumber", pageNumber)
                .add("totalSize", totalSize)
                .add("startResult", startResult)
                .add("endResult", endResult)
                .add("prevPage", prevPage)
                .add("nextPage", nextPage)
                .add("showPrevPage", showPrevPage)
                .add("showNextPage", showNextPage)
                .add("showPrevEllipsis", showPrevEllipsis)
                .add("showNextEllipsis", showNextEllipsis)
                .add("onFirstPage", onFirstPage)
                .add("onLastPage", onLastPage)
                .toString();
    }

    public List<AccessRecordApi> getAccessRecordsApi() {
        return accessRecordsApi;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public int getStartResult() {
        return startResult;
    }

    public int getEndResult() {
        return endResult;
    }

    public int getLastPage() {
        return lastPage;
    }

    public int getPrevPage() {
        return prevPage;
    }

    public int getNextPage() {
        return nextPage;
    }

    public boolean isOnFirstPage() {
        return onFirstPage;
    }

    public boolean isOnLastPage() {
        return onLastPage;
    }

    public boolean isShowPrevPage() {
        return showPrevPage;
    }

    public boolean isShowNextPage() {
        return showNextPage;
    }

    public boolean isShowPrevEllipsis() {
        return showPrevEllipsis;
    }

    public boolean isShowNextEllipsis() {
        return showNextEllipsis;
    }
}
