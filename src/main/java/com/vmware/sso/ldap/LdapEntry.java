package com.vmware.sso.ldap;

import com.vmware.sso.interop.ldap.ILdapEntry;
import com.vmware.sso.interop.ldap.LdapValue;

import java.util.Map;
import java.util.TreeMap;

/*
 * A copy of a directory entry, kept after the search message is closed.
 */
public class LdapEntry implements ILdapEntry {

    private String dn;
    private String[] attributeNames;
    // LDAP matches attribute names without regard to case.
    private final Map<String, LdapValue[]> attributeValues =
            new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public void setDn(String dn) {
        this.dn = dn;
    }

    public void setAttributeName(String[] attributeNames) {
        this.attributeNames = attributeNames;
    }

    public void setAttributeValues(String attributeName, LdapValue[] values) {
        attributeValues.put(attributeName, values);
    }

    @Override
    public String getDN() {
        return dn;
    }

    @Override
    public String[] getAttributeNames() {
        return attributeNames;
    }

    /*
     * @return the values, or null if the entry lacks the attribute
     */
    @Override
    public LdapValue[] getAttributeValues(String attributeName) {
        return attributeValues.get(attributeName);
    }
}
