// Stand-in for the LDAP interop library, which cannot be had here: it hands on to UnboundID's LDAP SDK.
package com.vmware.sso.interop.ldap;

public class LdapConnectionFactory {

    private static final LdapConnectionFactory INSTANCE = new LdapConnectionFactory();

    public static LdapConnectionFactory getInstance() {
        return INSTANCE;
    }

    public ILdapConnection getLdapConnection(String host, int port) {
        return UnboundIdLdapConnection.open(host, port);
    }
}
