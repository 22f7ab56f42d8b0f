// Stand-in for the LDAP interop library, which cannot be had here: it hands on to UnboundID's LDAP SDK.
package com.vmware.sso.interop.ldap;

import com.unboundid.ldap.sdk.SearchScope;

public enum LdapScope {
    SCOPE_BASE(SearchScope.BASE),
    SCOPE_ONE_LEVEL(SearchScope.ONE),
    SCOPE_SUBTREE(SearchScope.SUB);

    final SearchScope searchScope;

    LdapScope(SearchScope searchScope) {
        this.searchScope = searchScope;
    }
}
