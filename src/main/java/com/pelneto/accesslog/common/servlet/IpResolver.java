package com.pelneto.accesslog.common.servlet;

/**
 * Resolves the client IP either for a given request or for the current one.
 */
public interface IpResolver {
    /**
     * @param httpRequest current http request
     * @return ip adress of the client
     */
    String extractIpAddress(GenericHttpRequest httpRequest);

    /**
     * @return current http request
     */
    GenericHttpRequest getCurrentRequest();


    /**
     * @return ip address of the client in current http request
     */
    String getCurrentIp();
}
