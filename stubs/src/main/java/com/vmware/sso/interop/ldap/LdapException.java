// Stand-in for the LDAP interop library, which cannot be had here: it hands on to UnboundID's LDAP SDK.
package com.vmware.sso.interop.ldap;

public class LdapException extends RuntimeException {

    public LdapException(String message, Throwable cause) {
        super(message, cause);
    }
}
