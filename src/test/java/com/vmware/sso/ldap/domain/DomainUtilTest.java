/*
 * Checks DomainUtil against the sample directory. getAllDomains lists the linked domain before the
 * local one, and a missing ForeignDomains container or a missing domain objectGUID each get the
 * handling the second test expects.
 */
package com.vmware.sso.ldap.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.sso.ldap.DirectoryTest;
import com.vmware.sso.ldap.InvalidLdapResultException;
import com.vmware.sso.ldap.LdapUtil;

import java.util.List;

import org.junit.jupiter.api.Test;

class DomainUtilTest extends DirectoryTest {

    @Test
    void readsAllDomains() throws Exception {
        List<DomainData> domains = new DomainUtil(DOMAIN_DN, conn).getAllDomains();
        // There is one linked domain plus the local one, and their order is checked by index.
        assertEquals(2, domains.size());

        DomainData linked = domains.get(0);
        assertTrue(linked.isForeign());
        assertEquals("5b2e9d47-1c80-4f6a-8e3b-a49f0c7d2e61", linked.getDomainId());
        assertEquals("other.local", linked.getDomainName());
        // A linked domain's DN is its id under ForeignDomains.
        assertEquals("cn=" + linked.getDomainId() + "," + FOREIGN_DOMAINS_DN, linked.getDomainDn());

        DomainData local = domains.get(1);
        assertFalse(local.isForeign());
        assertEquals("8a7f2c1d-5e36-4b0a-b9d4-3c6e1f0a2b57", local.getDomainId());
        assertEquals("example.local", local.getDomainName());
        // Sites are full DNs, not bare site names.
        assertEquals(List.of("cn=Default-First-Site,cn=Sites," + CONFIG_DN), local.getSites());
    }

    @Test
    void unlinkedDomainAndMissingDomainData() throws Exception {
        DomainUtil domainUtil = new DomainUtil(DOMAIN_DN, conn);
        // Without the ForeignDomains container, the foreign list is empty rather than an error.
        LdapUtil.tryDeleteSubtree(conn, FOREIGN_DOMAINS_DN);
        assertTrue(domainUtil.getForeignDomains().isEmpty());

        // Without objectGUID the local domain has no id, and getLocalDomain rejects it with
        // InvalidLdapResultException.
        LdapUtil.deleteAttribute(conn, DOMAIN_DN, "objectGUID");
        assertThrows(InvalidLdapResultException.class, domainUtil::getLocalDomain);
    }
}
