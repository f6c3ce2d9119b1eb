/*
 * Checks the page arithmetic of one page of access records: the range of results shown, the last,
 * previous and next page numbers, and the flags that decide which navigation links appear. The
 * lists hold only nulls because only their size is read.
 */
package com.pelneto.accesslog.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelneto.accesslog.common.rest.AccessRecordApi;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class PagedAccessRecordsTest {

    @Test
    void lastOfThreePages() {
        List<AccessRecordApi> five = Collections.nCopies(5, null);
        // Traced: 20 records before this page put the first shown result at 21, and five records
        // end it at 25. 25 results at ten a page need three pages, and a next page of 0 stands for
        // none.
        PagedAccessRecords page = new PagedAccessRecords(five, 20, 3, 10, 25);
        assertEquals(21, page.getStartResult());
        assertEquals(25, page.getEndResult());
        assertEquals(3, page.getLastPage());
        assertEquals(2, page.getPrevPage());
        assertEquals(0, page.getNextPage());
        assertTrue(page.isOnLastPage());
        assertFalse(page.isOnFirstPage());
        assertTrue(page.isShowPrevPage());
        assertFalse(page.isShowPrevEllipsis());
        assertFalse(page.isShowNextPage());
    }

    @Test
    void firstPageOfMany() {
        PagedAccessRecords page = new PagedAccessRecords(Collections.nCopies(10, null), 0, 1, 10, 45);
        assertEquals(5, page.getLastPage());
        assertEquals(0, page.getPrevPage());
        assertEquals(2, page.getNextPage());
        assertTrue(page.isOnFirstPage());
        assertFalse(page.isOnLastPage());
        assertTrue(page.isShowNextPage());
        assertTrue(page.isShowNextEllipsis());
    }

    @Test
    void noRecordsGiveOnePage() {
        // Zero results still give one page, so the first page is also the last and there is no
        // next page.
        PagedAccessRecords page = new PagedAccessRecords(Collections.emptyList(), 0, 1, 10, 0);
        assertEquals(1, page.getLastPage());
        assertEquals(0, page.getNextPage());
        assertTrue(page.isOnLastPage());
    }
}
