/*
 * A mutable holder returned by ServiceSearch. Attributes keep insertion order in a LinkedHashMap,
 * where a repeated name replaces the earlier value. Endpoints are appended in the order they are
 * added, and the getters return the live collections.
 */
package com.vmware.sso.ldap.ls;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A service registration: its attributes and properties, and its endpoints.
 */
public class ServiceData {
    private String dn;
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private final List<EndpointData> endpoints = new ArrayList<EndpointData>();

    public String getDn() {
        return dn;
    }

    public void setDn(String dn) {
        this.dn = dn;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void addAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public List<EndpointData> getEndpoints() {
        return endpoints;
    }

    public void addEndpoint(EndpointData endpoint) {
        endpoints.add(endpoint);
    }
}
