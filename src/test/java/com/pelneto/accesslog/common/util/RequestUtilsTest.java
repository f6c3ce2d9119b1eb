/*
 * Checks the parsing of sort parameters and the choice of client address from the remote address
 * and the forwarded-for header.
 */
package com.pelneto.accesslog.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelneto.accesslog.common.data.SortParams;
import com.pelneto.accesslog.javax.util.JavaxRequestUtils;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class RequestUtilsTest {

    @Test
    void sortParamsDefaultToNewestFirst() {
        assertEquals("TIME DESC", RequestUtils.parseSortParams(Collections.emptyList()).toString());
        assertEquals("TIME DESC", RequestUtils.parseSortParams(null).toString());
    }

    @Test
    void laterSortParamComesFirstAndReplacesTheSameKey() {
        // Traced: the later TIME DESC replaces TIME ASC and moves to the front, and the other keys
        // follow in reverse order of appearance.
        SortParams sortParams = RequestUtils.parseSortParams(Arrays.asList("TIME ASC", "USER DESC", "ACTION ASC", "TIME DESC"));
        assertEquals("TIME DESC, ACTION ASC, USER DESC", sortParams.toString());
        // Reversing in place flips the whole order for the UI.
        sortParams.revertOrderForUi();
        assertEquals("USER DESC, ACTION ASC, TIME DESC", sortParams.toString());
    }

    @Test
    void forwardedAddressesCountOnlyFromAProxyOnTheLocalNetwork() {
        assertEquals("203.0.113.7", ipAddress("203.0.113.7", "10.9.9.9"));
        assertEquals("203.0.113.7", ipAddress("127.0.0.1", "10.9.9.9, 203.0.113.7, 10.0.0.3"));
        assertEquals("10.9.9.9", ipAddress("10.0.0.3", "10.9.9.9"));
    }

    private static String ipAddress(String remoteAddress, String forwardedFor) {
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(RequestUtilsTest.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> method.getName().equals("getRemoteAddr")
                        ? remoteAddress : Collections.enumeration(Collections.singletonList(forwardedFor)));
        return JavaxRequestUtils.extractIpAddress(request).orElse(null);
    }
}
