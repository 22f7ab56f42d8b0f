/*
 * Holds one domain. The id, name, DN and linked-domain flag are fixed at construction, while sites
 * are appended later through addSite. getSites returns the list itself, so changes made through it
 * show in this object, and no duplicate check is made.
 */
package com.vmware.sso.ldap.domain;

import java.util.ArrayList;
import java.util.List;

public class DomainData {
    private final String domainId;
    private final String domainName;
    private final String domainDn;
    private final boolean isForeign;
    private final List<String> sites = new ArrayList<String>();

    public DomainData(String domainId, String domainName, String domainDn, boolean isForeign) {
        this.domainId = domainId;
        this.domainName = domainName;
        this.domainDn = domainDn;
        this.isForeign = isForeign;
    }

    public void addSite(String site) {
        sites.add(site);
    }

    public String getDomainId() {
        return domainId;
    }

    public String getDomainName() {
        return domainName;
    }

    public String getDomainDn() {
        return domainDn;
    }

    public boolean isForeign() {
        return isForeign;
    }

    public List<String> getSites() {
        return sites;
    }
}
