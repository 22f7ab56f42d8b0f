// Stand-in for the LDAP interop library, which cannot be had here: it hands on to UnboundID's LDAP SDK.
package com.vmware.sso.interop.ldap;

import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.DeleteRequest;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.PLAINBindRequest;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.controls.SubtreeDeleteRequestControl;

import java.util.Arrays;
import java.util.Objects;

class UnboundIdLdapConnection implements ILdapConnectionEx {

    private interface LdapCall<T> {
        T run() throws LDAPException;
    }

    private final LDAPConnection conn;

    private UnboundIdLdapConnection(LDAPConnection conn) {
        this.conn = conn;
    }

    static ILdapConnectionEx open(String host, int port) {
        return call(() -> new UnboundIdLdapConnection(new LDAPConnection(host, port)));
    }

    private static <T> T call(LdapCall<T> ldapCall) {
        try {
            return ldapCall.run();
        } catch (LDAPException e) {
            if (e.getResultCode() == ResultCode.NO_SUCH_OBJECT) {
                throw new NoSuchObjectLdapException(e.getMessage(), e);
            }
            if (e.getResultCode() == ResultCode.NO_SUCH_ATTRIBUTE) {
                throw new NoSuchAttributeLdapException(e.getMessage(), e);
            }
            throw new LdapException(e.getMessage(), e);
        }
    }

    @Override
    public void setOption(LdapOption option, int value) {
        // Only the value is checked here: the option is ignored and nothing is set, whereas the
        // interop library applies the given option to the connection.
        if (value != 3) {
            throw new LdapException("UnboundID speaks LDAP version 3 only", null);
        }
    }

    @Override
    public void bindConnection(String user, String password, LdapBindMethod method) {
        // The method argument is ignored and every bind is a simple bind, while the interop
        // library binds with the method it is given.
        call(() -> conn.bind(user, password));
    }

    // UnboundID has no SRP: the same user name and password are proven with SASL PLAIN.
    @Override
    public void bindSaslSrpConnection(String upn, String password) {
        call(() -> conn.bind(new PLAINBindRequest("u:" + upn, password)));
    }

    // Attribute lists come C-style, ending in null; none left means all attributes. With
    // attributesOnly the entries hold the attribute names without values.
    @Override
    public ILdapMessage search(String base, LdapScope scope, String filter, String[] attributes,
            boolean attributesOnly) {
        String[] names = attributes == null ? new String[0]
                : Arrays.stream(attributes).filter(Objects::nonNull).toArray(String[]::new);
        ILdapEntry[] entries = call(() -> {
                    SearchRequest request = new SearchRequest(base, scope.searchScope, filter, names);
                    request.setTypesOnly(attributesOnly);
                    return conn.search(request);
                })
                .getSearchEntries().stream().map(UnboundIdLdapConnection::toLdapEntry)
                .toArray(ILdapEntry[]::new);
        return new ILdapMessage() {
            @Override
            public ILdapEntry[] getEntries() {
                return entries;
            }

            @Override
            public void close() {
                // The entries were read in full by the search.
            }
        };
    }

    private static ILdapEntry toLdapEntry(Entry entry) {
        return new ILdapEntry() {
            @Override
            public String getDN() {
                return entry.getDN();
            }

            @Override
            public String[] getAttributeNames() {
                return entry.getAttributes().stream().map(Attribute::getName).toArray(String[]::new);
            }

            @Override
            public LdapValue[] getAttributeValues(String attributeName) {
                Attribute attribute = entry.getAttribute(attributeName);
                return attribute == null ? null : Arrays.stream(attribute.getValueByteArrays())
                        .map(LdapValue::new).toArray(LdapValue[]::new);
            }
        };
    }

    @Override
    public void addObject(String dn, LdapMod... attributes) {
        call(() -> conn.add(dn, Arrays.stream(attributes)
                .map(a -> new Attribute(a.name, a.bytes())).toArray(Attribute[]::new)));
    }

    @Override
    public void modifyObject(String dn, LdapMod... mods) {
        call(() -> conn.modify(dn, Arrays.stream(mods)
                .map(m -> new Modification(m.operation.type, m.name, m.bytes()))
                .toArray(Modification[]::new)));
    }

    @Override
    public void deleteObject(String dn) {
        call(() -> conn.delete(dn));
    }

    @Override
    public void deleteObjectTree(String dn) {
        call(() -> conn.delete(new DeleteRequest(dn,
                new Control[]{new SubtreeDeleteRequestControl()})));
    }

    @Override
    public void close() {
        conn.close();
    }
}
