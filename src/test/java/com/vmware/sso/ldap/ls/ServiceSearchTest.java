/*
 * Checks ServiceSearch over the two sample registrations under Default-First-Site. search filters
 * with name-value maps for services and endpoints, while searchServices and searchEndpoints take
 * raw filters. A service passes an endpoint map only when all the pairs in it match.
 */
package com.vmware.sso.ldap.ls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.sso.ldap.DirectoryTest;
import com.vmware.sso.ldap.InvalidLdapResultException;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ServiceSearchTest extends DirectoryTest {
    private static final String STS_DN = "cn=sso-sts," + SVC_REG_DN;
    private static final String LICENSE_DN = "cn=cs-license," + SVC_REG_DN;

    private static Set<String> dns(List<ServiceData> svcs) {
        return svcs.stream().map(ServiceData::getDn).collect(Collectors.toSet());
    }

    @Test
    void searchesServicesWithEndpointsAndProperties() throws Exception {
        // Both maps narrow the result to sso-sts: one matches the service type and the other the
        // endpoint type.
        List<ServiceData> svcs = ServiceSearch.search(conn, SVC_REG_DN,
                Map.of("vmwLKUPServiceType", "sso:sts"), Map.of("vmwLKUPEndpointType", "wsTrust"));

        assertEquals(1, svcs.size());
        ServiceData sts = svcs.get(0);
        assertEquals(STS_DN, sts.getDn());
        assertEquals("sso-owner", sts.getAttributes().get("vmwLKUPOwnerId"));
        assertEquals("Default-First-Site", sts.getAttributes().get("siteId"));
        // Only ep-sts counts as an endpoint; the prop-site child of the registration does not.
        assertEquals(1, sts.getEndpoints().size());
        assertEquals("https://vm.example.local/sts/STSService",
                sts.getEndpoints().get(0).getEndpointAttr().get("vmwLKUPURI"));
    }

    @Test
    void endpointFilterKeepsAndDropsServices() throws Exception {
        // Null maps apply no filter, so both registrations come back.
        assertEquals(Set.of(STS_DN, LICENSE_DN), dns(ServiceSearch.search(conn, SVC_REG_DN, null, null)));
        // Both pairs must hold: the license endpoint has type and protocol vmomi, while asking for
        // protocol https drops every service and gives an empty list.
        assertEquals(Set.of(LICENSE_DN), dns(ServiceSearch.search(conn, SVC_REG_DN, null,
                Map.of("vmwLKUPEndpointType", "vmomi", "protocol", "vmomi"))));
        assertEquals(Set.of(), dns(ServiceSearch.search(conn, SVC_REG_DN, null,
                Map.of("vmwLKUPEndpointType", "vmomi", "protocol", "https"))));
    }

    @Test
    void searchesByServiceQuery() throws Exception {
        // This filter is applied to the service entries.
        List<ServiceData> svcs = ServiceSearch.searchServices(conn, SVC_REG_DN,
                "(vmwLKUPServiceType=cs:license)");

        assertEquals(Set.of(LICENSE_DN), dns(svcs));
        assertEquals("vmomi", svcs.get(0).getEndpoints().get(0).getEndpointAttr().get("protocol"));
    }

    @Test
    void searchesByEndpointQuery() throws Exception {
        // This filter selects endpoint entries, and each match comes back inside its owning
        // service.
        List<ServiceData> svcs = ServiceSearch.searchEndpoints(conn, SVC_REG_DN,
                "(vmwLKUPEndpointType=wsTrust)");

        assertEquals(Set.of(STS_DN), dns(svcs));
        assertEquals("ep-sts", svcs.get(0).getEndpoints().get(0).getEndpointAttr().get("cn"));
    }

    @Test
    void serviceNeedsItsServiceEntry() {
        // A filter that matches only endpoint entries, with no service registration, is rejected
        // with InvalidLdapResultException.
        assertThrows(InvalidLdapResultException.class, () -> ServiceSearch.searchServices(conn,
                SVC_REG_DN, "(objectClass=vmwLKUPEndpointRegistration)"));
    }
}
