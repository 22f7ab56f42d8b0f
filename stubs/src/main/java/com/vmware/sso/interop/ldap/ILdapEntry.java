// Stand-in for the LDAP interop library, which cannot be had here: it hands on to UnboundID's LDAP SDK.
package com.vmware.sso.interop.ldap;

public interface ILdapEntry {

    String getDN();

    String[] getAttributeNames();

    LdapValue[] getAttributeValues(String attributeName);
}
