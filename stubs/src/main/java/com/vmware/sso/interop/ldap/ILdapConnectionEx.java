// Stand-in for the LDAP interop library, which cannot be had here: it hands on to UnboundID's LDAP SDK.
package com.vmware.sso.interop.ldap;

public interface ILdapConnectionEx extends ILdapConnection {

    void setOption(LdapOption option, int value);

    void bindConnection(String user, String password, LdapBindMethod method);

    void bindSaslSrpConnection(String upn, String password);
}
