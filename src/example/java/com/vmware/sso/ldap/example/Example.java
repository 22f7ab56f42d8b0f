/*
 * The domain DN read from the directory root is fetched first, because both DomainUtil and the
 * service registration base are built from it. The connection is closed in finally, whatever the
 * queries throw.
 */
package com.vmware.sso.ldap.example;

import com.vmware.sso.interop.ldap.ILdapConnection;
import com.vmware.sso.ldap.LdapUtil;
import com.vmware.sso.ldap.domain.DomainData;
import com.vmware.sso.ldap.domain.DomainUtil;
import com.vmware.sso.ldap.ls.EndpointData;
import com.vmware.sso.ldap.ls.ServiceData;
import com.vmware.sso.ldap.ls.ServiceSearch;

/*
 * Connects to a directory and prints its domain, its local and linked domains, the services
 * registered at Default-First-Site, and this machine's linked domains.
 * Arguments: host port user(UPN) password
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // A missing argument or a non-numeric port throws before any connection is tried.
        ILdapConnection conn = LdapUtil.getLdapConnection(args[0], Integer.parseInt(args[1]),
                args[2], args[3]);
        // A failed bind comes back as null rather than as an exception.
        if (conn == null) {
            System.err.println("Could not connect and bind to " + args[0] + ":" + args[1]
                    + " as " + args[2]);
            System.exit(1);
        }

        try {
            String domainDn = LdapUtil.getDomainContext(conn);
            System.out.println("Domain: " + LdapUtil.getDomain(conn));

            for (DomainData domain : new DomainUtil(domainDn, conn).getAllDomains()) {
                System.out.println((domain.isForeign() ? "Linked" : "Local") + " domain: "
                        + domain.getDomainName() + " id " + domain.getDomainId()
                        + " sites " + domain.getSites());
            }

            // The false flag picks the local site layout under cn=Sites; the tests pass true for
            // remote sites.
            String svcRegDn = LdapUtil.fetchSvcRegBaseDn(domainDn, "Default-First-Site", false);
            for (ServiceData svc : ServiceSearch.search(conn, svcRegDn, null, null)) {
                System.out.println("Service: " + svc.getDn() + " " + svc.getAttributes());
                for (EndpointData ep : svc.getEndpoints()) {
                    System.out.println("  Endpoint: " + ep.getEndpointAttr());
                }
            }

            // This call binds on its own with the machine account, so it can fail even when conn
            // works.
            System.out.println("Linked domains of this machine: " + LdapUtil.getAllLinkedDomains());
        } finally {
            conn.close();
        }
    }
}
