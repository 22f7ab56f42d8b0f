package com.vmware.sso.ldap;

public class SchemaConstants {

    // Matches every entry
    public static final String SEARCH_FILTER_NONE = "(objectClass=*)";
}
