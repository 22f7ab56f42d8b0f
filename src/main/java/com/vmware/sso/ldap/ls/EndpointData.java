package com.vmware.sso.ldap.ls;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An endpoint of a service registration: its attributes and properties.
 */
public class EndpointData {
    private final Map<String, String> endpointAttr = new LinkedHashMap<String, String>();

    public Map<String, String> getEndpointAttr() {
        return endpointAttr;
    }

    public void addEndpointAttr(String name, String value) {
        endpointAttr.put(name, value);
    }
}
