// Stand-in for the LDAP interop library, which cannot be had here: it hands on to UnboundID's LDAP SDK.
package com.vmware.sso.interop.ldap;

public interface ILdapConnection {

    ILdapMessage search(String base, LdapScope scope, String filter, String[] attributes,
            boolean attributesOnly);

    void addObject(String dn, LdapMod... attributes);

    void modifyObject(String dn, LdapMod... mods);

    void deleteObject(String dn);

    void deleteObjectTree(String dn);

    void close();
}
