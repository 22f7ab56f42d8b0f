// Stand-in for the LDAP interop library, which cannot be had here: it hands on to UnboundID's LDAP SDK.
package com.vmware.sso.interop.ldap;

public class NoSuchAttributeLdapException extends LdapException {

    public NoSuchAttributeLdapException(String message, Throwable cause) {
        super(message, cause);
    }
}
