/*
 * Reads domain information from an LDAP directory through one connection, with every DN built from
 * the local domain DN given at construction. Foreign domains are the one-level children of
 * cn=ForeignDomains,cn=Configuration under that DN that carry description=ForeignDirectory. The
 * local domain takes its id from the objectGUID of the base entry and its sites from the entries
 * under cn=Sites,cn=Configuration. getAllDomains joins both sets. A missing foreign container
 * gives an empty list, while a missing GUID or an empty site list is logged and raised as
 * InvalidLdapResultException.
 */
package com.vmware.sso.ldap.domain;

import com.vmware.sso.interop.ldap.ILdapConnection;
import com.vmware.sso.interop.ldap.LdapException;
import com.vmware.sso.interop.ldap.LdapScope;
import com.vmware.sso.interop.ldap.LdapValue;
import com.vmware.sso.ldap.InvalidLdapResultException;
import com.vmware.sso.ldap.LdapEntry;
import com.vmware.sso.ldap.LdapUtil;
import com.vmware.sso.ldap.SchemaConstants;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DomainUtil {
    private static final Log _log = LogFactory.getLog(DomainUtil.class);
    private final String localDomainDn;
    private final ILdapConnection conn;

    public DomainUtil(String localDomainDn, ILdapConnection conn) {
        this.localDomainDn = localDomainDn;
        this.conn = conn;
    }

    /**
     * Foreign domains come first and the local domain is appended last, so n foreign entries give
     * a list of n+1.
     */
    public List<DomainData> getAllDomains() throws LdapException, InvalidLdapResultException {
        List<DomainData> res = getForeignDomains();
        res.add(getLocalDomain());
        return res;
    }

    public List<DomainData> getForeignDomains() throws LdapException {
        List<DomainData> foreignDomains = new ArrayList<DomainData>();
        // The container DN is prefixed to the local domain DN, so foreign domains are looked up
        // only under the local domain's configuration tree.
        String foreignDomainsDn = "cn=ForeignDomains,cn=Configuration," + localDomainDn;

        // Foreign domain might not exist
        if (!LdapUtil.entryExists(conn, foreignDomainsDn, "Container")) {
            return foreignDomains;
        }

        // Search all domains under ForeignDomains
        List<LdapEntry> domains =
                LdapUtil.getChildEntries(
                        conn,
                        foreignDomainsDn,
                        LdapScope.SCOPE_ONE_LEVEL,
                        "description=ForeignDirectory");

        if (domains == null || domains.isEmpty()) {
            return foreignDomains;
        }

        // Prepare foreign domain list
        for (LdapEntry domain : domains) {
            String domainDn = domain.getDN();
            // The first cn value is used as the domain id.
            String foreignDomainId = domain.getAttributeValues("cn")[0].getString();
            String foreignDomainName =
                    LdapUtil.ldapEntryToString(domain, "displayName");

            // The true flag marks a foreign domain; getLocalDomain passes false.
            foreignDomains.add(new DomainData(foreignDomainId, foreignDomainName, domainDn, true));
        }

        return foreignDomains;
    }

    public DomainData getLocalDomain() throws LdapException, InvalidLdapResultException {
        String displayName = getDomainDisplayName(localDomainDn);
        // getLocalDomainId and getLocalSites each run their own directory search, and either one
        // can throw before the DomainData is built.
        String domainId = getLocalDomainId();

        DomainData res = new DomainData(domainId, displayName, localDomainDn, false);
        for (String site : getLocalSites()) {
            res.addSite(site);
        }

        return res;
    }

    String getLocalDomainDn() {
        return localDomainDn;
    }

    String getLocalDomainId() throws LdapException, InvalidLdapResultException {
        // A base-scope search returns at most the domain entry itself, and only objectGUID is
        // requested.
        List<LdapEntry> entries =
                LdapUtil.getChildEntries(conn, localDomainDn, LdapScope.SCOPE_BASE,
                        SchemaConstants.SEARCH_FILTER_NONE, new String[] { "objectGUID" },
                        false);
        if (isNullOrEmpty(entries)) {
            String error = String.format("Empty search result entries for %s", localDomainDn);
            logAndThrow(error);
        }

        LdapValue[] vals = entries.get(0).getAttributeValues("objectGUID");
        if (isNullOrEmpty(vals)) {
            String error = String.format("No value found for %s:objectGUID", localDomainDn);
            logAndThrow(error);
        }

        // The id is the string form of the first objectGUID value.
        return vals[0].toString();
    }

    /**
     * logAndThrow always throws, so the initial null is never returned and any returned list has
     * at least one site DN.
     */
    List<String> getLocalSites() throws LdapException, InvalidLdapResultException {
        List<String> dnList = null;
        List<LdapEntry> entries =
                LdapUtil.getChildEntries(conn, getLocalDomainSitesDn(localDomainDn),
                        LdapScope.SCOPE_ONE_LEVEL, SchemaConstants.SEARCH_FILTER_NONE);

        if (isNullOrEmpty(entries)) {
            String error = String.format("Empty search result of sites for %s", localDomainDn);
            logAndThrow(error);
        } else {
            dnList = new ArrayList<String>();
            for (LdapEntry entry : entries) {
                dnList.add(entry.getDN());
            }
        }

        return dnList;
    }

    private void logAndThrow(String msg) throws InvalidLdapResultException {
        _log.error(msg);
        throw new InvalidLdapResultException(msg);
    }

    static String getLocalDomainSitesDn(String domainDn) {
        return "cn=Sites,cn=Configuration," + domainDn;
    }

    static String getDomainDisplayName(String domainDn) {
        // Each comma becomes a dot and every "dc=" is dropped, so "dc=example,dc=com" gives
        // "example.com".
        return domainDn.replace(",", ".").replace("dc=", "");
    }

    /**
     * Accepts only a List or an Object[], and LdapValue[] counts as an Object[]. Any other
     * non-null type throws IllegalArgumentException.
     */
    static boolean isNullOrEmpty(Object r) {
        if (r == null) {
            return true;
        }
        if (r instanceof List) {
            return ((List<?>) r).isEmpty();
        }
        if (r instanceof Object[]) {
            return Array.getLength(r) == 0;
        }

        throw new IllegalArgumentException("Not a list or array type.");
    }
}
