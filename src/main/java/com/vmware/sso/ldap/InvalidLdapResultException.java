/*
 * A checked error for directory results that lack data the caller needs.
 */
package com.vmware.sso.ldap;

public class InvalidLdapResultException extends Exception {

    public InvalidLdapResultException(String message) {
        super(message);
    }
}
