// Stand-in for the LDAP interop library, which cannot be had here: it hands on to UnboundID's LDAP SDK.
package com.vmware.sso.interop.ldap;

import com.unboundid.ldap.sdk.ModificationType;

import java.util.Arrays;

public class LdapMod {

    public enum LdapModOperation {
        ADD(ModificationType.ADD),
        REPLACE(ModificationType.REPLACE),
        DELETE(ModificationType.DELETE);

        final ModificationType type;

        LdapModOperation(ModificationType type) {
            this.type = type;
        }
    }

    final LdapModOperation operation;
    final String name;
    // null with DELETE removes the whole attribute
    final LdapValue[] values;

    public LdapMod(LdapModOperation operation, String name, LdapValue[] values) {
        this.operation = operation;
        this.name = name;
        this.values = values;
    }

    public LdapMod(LdapModOperation operation, String name, String[] values) {
        this(operation, name, values == null ? null
                : Arrays.stream(values).map(LdapValue::new).toArray(LdapValue[]::new));
    }

    byte[][] bytes() {
        byte[][] bytes = new byte[values == null ? 0 : values.length][];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = values[i].value;
        }
        return bytes;
    }
}
