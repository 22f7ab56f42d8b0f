// Stand-in for the LDAP interop library, which cannot be had here: it hands on to UnboundID's LDAP SDK.
package com.vmware.sso.interop;

import java.net.URI;

public class PlatformUtils {

    public static URI getConnectionUriDefaultScheme(String host, int port) {
        return URI.create(String.format("ldap://%s:%d", host, port));
    }
}
