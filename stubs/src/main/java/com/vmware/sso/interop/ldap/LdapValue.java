// Stand-in for the LDAP interop library, which cannot be had here: it hands on to UnboundID's LDAP SDK.
package com.vmware.sso.interop.ldap;

import java.nio.charset.StandardCharsets;

public class LdapValue {

    final byte[] value;

    public LdapValue(byte[] value) {
        this.value = value;
    }

    public LdapValue(String value) {
        this(value.getBytes(StandardCharsets.UTF_8));
    }

    public static LdapValue fromString(String value) {
        return new LdapValue(value);
    }

    public String getString() {
        return new String(value, StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return getString();
    }
}
