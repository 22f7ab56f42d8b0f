/*
 * Exercises LdapUtil against the sample directory that DirectoryTest restores before every test,
 * so changes made in one test never reach the next. The tests cover binding, searching and reading
 * attributes, composing modification lists, creating, modifying, deleting and copying entries,
 * root data, remote-site registration and linked domains. Most checks read the entry back after a
 * change instead of trusting the call's return value.
 */
package com.vmware.sso.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.sso.interop.ldap.ILdapConnection;
import com.vmware.sso.interop.ldap.LdapException;
import com.vmware.sso.interop.ldap.LdapMod;
import com.vmware.sso.interop.ldap.LdapScope;
import com.vmware.sso.interop.ldap.NoSuchObjectLdapException;
import com.vmware.sso.ldap.LdapUtil.AttributePresence;

import com.unboundid.util.Debug;
import com.unboundid.util.DebugType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class LdapUtilTest extends DirectoryTest {
    private static final String USERS_DN = "cn=Users," + DOMAIN_DN;
    private static final String ADMIN_DN = "cn=Administrator," + USERS_DN;
    private static final String STS_DN = "cn=sso-sts," + SVC_REG_DN;

    /**
     * Comparing sets keeps the assertions independent of the order in which the server returns
     * entries.
     */
    private static Set<String> dns(List<LdapEntry> entries) {
        return entries.stream().map(LdapEntry::getDN).collect(Collectors.toSet());
    }

    /**
     * A base-scope search yields just the named entry, so get(0) is that entry; the caller assumes
     * the entry exists.
     */
    private LdapEntry read(String dn) {
        return LdapUtil.getChildEntries(conn, dn, LdapScope.SCOPE_BASE).get(0);
    }

    @Test
    void connectsAndBinds() throws InterruptedException {
        assertNotNull(conn);

        // A failed bind gives null, and the connection it opened is closed.
        CountDownLatch closed = new CountDownLatch(2);
        // The handler counts UnboundID connection debug records that carry a disconnect type. The
        // latch of 2 expects one close for each of the two failed binds below.
        Handler disconnects = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getMessage().contains("\"disconnect-type\"")) {
                    closed.countDown();
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Debug.getLogger().addHandler(disconnects);
        // CONNECT debugging is on only around the failing calls; the finally block turns it off
        // and removes the handler so that later tests log nothing here.
        Debug.setEnabled(true, EnumSet.of(DebugType.CONNECT));
        try {
            assertNull(LdapUtil.getLdapConnection("localhost", LdapUtil.LDAP_PORT, ADMIN, "wrong"));
            assertNull(LdapUtil.getLdapConnectionIntSimpleBind("localhost", LdapUtil.LDAP_PORT,
                    ADMIN_DN, "wrong"));
            // The timed wait allows for disconnect records that are logged after the calls return.
            assertTrue(closed.await(5, TimeUnit.SECONDS));
        } finally {
            Debug.setEnabled(false);
            Debug.getLogger().removeHandler(disconnects);
        }

        // A simple bind takes the full entry DN, while getLdapConnection takes the user principal
        // name.
        ILdapConnection simple = LdapUtil.getLdapConnectionIntSimpleBind("localhost",
                LdapUtil.LDAP_PORT, ADMIN_DN, PASSWORD);
        assertNotNull(simple);
        simple.close();
    }

    @Test
    void readsEntries() {
        // A null scope is expected to list only the direct children of Configuration, Sites and
        // ForeignDomains, not the registrations deeper under Sites.
        assertEquals(Set.of("cn=Sites," + CONFIG_DN, FOREIGN_DOMAINS_DN),
                dns(LdapUtil.getChildEntries(conn, CONFIG_DN, null)));
        // A subtree search with a filter finds the administrator through the uid that holds the
        // principal name.
        assertEquals(Set.of(ADMIN_DN), dns(LdapUtil.getChildEntries(conn, DOMAIN_DN,
                LdapScope.SCOPE_SUBTREE, "(uid=" + ADMIN + ")")));

        // The attribute list ends in null, and asking only for dc leaves out objectGUID, which the
        // domain entry does hold, as DomainUtilTest shows by deleting it.
        LdapEntry domain = LdapUtil.getChildEntries(conn, DOMAIN_DN, LdapScope.SCOPE_BASE,
                SchemaConstants.SEARCH_FILTER_NONE, new String[]{"dc", null}, false).get(0);
        assertEquals("example", LdapUtil.ldapEntryToString(domain, "dc"));
        assertNull(domain.getAttributeValues("objectGUID"));

        List<LdapEntry> subtree = new ArrayList<>();
        // As the expected set shows, the descendants of the DN are appended but the base entry
        // itself is not.
        LdapUtil.collectSubtreeEntries(subtree, conn, "cn=sso-sts," + SVC_REG_DN);
        assertEquals(Set.of("cn=ep-sts," + STS_DN, "cn=prop-site," + STS_DN), dns(subtree));

        // The search runs from the domain root, so the registration is found by object class and
        // name however deep it lies.
        LdapEntry sts = LdapUtil.getEntry(conn, DOMAIN_DN, "vmwLKUPServiceRegistration", "sso-sts");
        assertEquals(STS_DN, sts.getDN());
        // Attribute names match regardless of case: VMWLKUPSERVICETYPE finds vmwLKUPServiceType.
        assertEquals("sso:sts", LdapUtil.ldapEntryToString(sts, "VMWLKUPSERVICETYPE"));
        assertEquals(Set.of("top", "vmwLKUPServiceRegistration"),
                LdapUtil.ldapEntryToStringSet(sts, "objectClass"));
        // An absent attribute gives null rather than an empty string.
        assertNull(LdapUtil.ldapEntryToString(sts, "description"));

        // Both the DN and the object class must match, and a missing DN gives false rather than an
        // exception.
        assertTrue(LdapUtil.entryExists(conn, CONFIG_DN, "Container"));
        assertFalse(LdapUtil.entryExists(conn, CONFIG_DN, "user"));
        assertFalse(LdapUtil.entryExists(conn, "cn=Missing," + DOMAIN_DN, "Container"));
    }

    @Test
    void getEntryWantsExactlyOneMatch() {
        // Neither a name with no match nor a missing base throws; both give null.
        assertNull(LdapUtil.getEntry(conn, DOMAIN_DN, "Container", "Missing"));
        assertNull(LdapUtil.getEntry(conn, "cn=Missing," + DOMAIN_DN, "Container", "Sites"));

        // A second cn=Sites container, under Users, makes the subtree search match twice, and
        // getEntry rejects that with IllegalArgumentException.
        LdapUtil.createEntry(conn, USERS_DN, "Container", "cn", "Sites");
        assertThrows(IllegalArgumentException.class,
                () -> LdapUtil.getEntry(conn, DOMAIN_DN, "Container", "Sites"));
    }

    @Test
    void composesAttributeChanges() {
        List<LdapMod> mods = new ArrayList<>();
        // For an existing entry (isNew false), a non-empty optional value is written in place of
        // the current one.
        LdapUtil.addAttribute(mods, AttributePresence.OPTIONAL, false, "description", "admin");
        // Empty and null values are dropped; with nothing left, the existing uid is removed, as
        // the assertion below confirms.
        LdapUtil.addAttribute(mods, AttributePresence.OPTIONAL, false, "uid", new String[]{"", null});
        // Byte values follow the same rule: the empty array is dropped and {1, 2} is kept.
        LdapUtil.addAttribute(mods, AttributePresence.OPTIONAL, false, "jpegPhoto",
                new byte[][]{{1, 2}, {}});
        LdapUtil.addMultiValAttr(mods, true, false, "mail", new String[]{"a@example.local", null});
        // An empty single value on an existing entry clears userPassword.
        LdapUtil.addSingleValAttr(mods, false, false, "userPassword", "");
        // The queued changes are applied together, then checked by reading the entry back.
        LdapUtil.modifyEntry(conn, ADMIN_DN, mods);

        LdapEntry admin = read(ADMIN_DN);
        assertEquals("admin", LdapUtil.ldapEntryToString(admin, "description"));
        assertNull(admin.getAttributeValues("uid"));
        assertNull(admin.getAttributeValues("userPassword"));
        assertEquals(new String(new byte[]{1, 2}), LdapUtil.ldapEntryToString(admin, "jpegPhoto"));
        assertEquals(Set.of("a@example.local"), LdapUtil.ldapEntryToStringSet(admin, "mail"));
    }

    @Test
    void attributeRulesForNewEntriesAndMandatoryValues() {
        List<LdapMod> mods = new ArrayList<>();
        // A new entry has nothing to remove, so optional attributes with only empty or null values
        // queue no change at all.
        LdapUtil.addAttribute(mods, AttributePresence.OPTIONAL, true, "description", "");
        LdapUtil.addAttribute(mods, AttributePresence.OPTIONAL, true, "jpegPhoto", new byte[][]{null});
        LdapUtil.addMultiValAttr(mods, false, true, "mail", new String[]{null});
        // This proves that none of the three calls above queued a modification.
        assertTrue(mods.isEmpty());

        // A MANDATORY attribute whose values are all empty or null throws, whether the entry is
        // new or not.
        assertThrows(IllegalArgumentException.class, () -> LdapUtil.addAttribute(mods,
                AttributePresence.MANDATORY, false, "description", new String[]{"", null}));
        assertThrows(IllegalArgumentException.class, () -> LdapUtil.addAttribute(mods,
                AttributePresence.MANDATORY, true, "jpegPhoto", new byte[][]{{}}));
        // With the first flag true, a null value array throws instead of being skipped.
        assertThrows(IllegalArgumentException.class, () -> LdapUtil.addMultiValAttr(mods,
                true, true, "mail", null));
        // The failing calls leave the list unchanged.
        assertTrue(mods.isEmpty());
    }

    @Test
    void createsEntries() {
        List<LdapMod> mods = new ArrayList<>();
        LdapUtil.addAttribute(mods, AttributePresence.MANDATORY, true, "uid", "jane@example.local");
        LdapUtil.addMultiValAttr(mods, false, true, "mail", new String[]{"jane@example.local"});
        // The DN is built as cn=Jane under the parent, and the entry gets objectClass user and cn
        // Jane besides the queued attributes.
        String dn = LdapUtil.createEntry(conn, USERS_DN, "user", "cn", "Jane", mods);

        assertEquals("cn=Jane," + USERS_DN, dn);
        LdapEntry jane = read(dn);
        assertEquals("user", LdapUtil.ldapEntryToString(jane, "objectClass"));
        assertEquals("Jane", LdapUtil.ldapEntryToString(jane, "cn"));
        assertEquals("jane@example.local", LdapUtil.ldapEntryToString(jane, "mail"));

        // Found where it is, created where it is not.
        assertEquals(dn, LdapUtil.ensureEntryExists(conn, USERS_DN, "user", "cn", "Jane"));
        // The DN is returned whether the entry is found or created, and it matches what
        // composeChildDn gives for cn=Groups.
        assertEquals(LdapUtil.composeChildDn("cn", "Groups", DOMAIN_DN),
                LdapUtil.ensureEntryExists(conn, DOMAIN_DN, "Container", "cn", "Groups"));
        assertTrue(LdapUtil.entryExists(conn, "cn=Groups," + DOMAIN_DN, "Container"));
    }

    @Test
    void modifiesEntries() {
        // These direct forms change one attribute without building a list of modifications.
        LdapUtil.modifyEntry(conn, ADMIN_DN, "description", "changed");
        LdapUtil.deleteAttribute(conn, ADMIN_DN, "uid");

        LdapEntry admin = read(ADMIN_DN);
        assertEquals("changed", LdapUtil.ldapEntryToString(admin, "description"));
        assertNull(admin.getAttributeValues("uid"));
        List<LdapMod> mods = new ArrayList<>();
        LdapUtil.addSingleValAttr(mods, true, false, "description", "changed");
        // A missing DN surfaces as NoSuchObjectLdapException.
        assertThrows(NoSuchObjectLdapException.class,
                () -> LdapUtil.modifyEntry(conn, "cn=Missing," + DOMAIN_DN, mods));
    }

    @Test
    void deletesEntries() {
        // A leaf goes through tryDeleteEntry and a container with all its descendants through
        // tryDeleteSubtree; each reports true when something was deleted.
        assertTrue(LdapUtil.tryDeleteEntry(conn, "cn=prop-site," + STS_DN));
        assertTrue(LdapUtil.tryDeleteSubtree(conn, SVC_REG_DN));

        assertFalse(LdapUtil.entryExists(conn, "cn=prop-site," + STS_DN, "vmwLKUPProperty"));
        assertFalse(LdapUtil.entryExists(conn, SVC_REG_DN, "Container"));
        // Only the subtree goes; its parent remains.
        assertTrue(LdapUtil.entryExists(conn, "cn=LookupService,cn=Default-First-Site,cn=Sites,"
                + CONFIG_DN, "Container"));
    }

    @Test
    void deletesOnlyWhatIsThereAndEmpty() {
        // Missing DNs give false rather than throwing.
        assertFalse(LdapUtil.tryDeleteEntry(conn, "cn=Missing," + DOMAIN_DN));
        assertFalse(LdapUtil.tryDeleteSubtree(conn, "cn=Missing," + DOMAIN_DN));
        // A non-leaf entry still throws with tryDeleteEntry, and its children stay, as the next
        // line checks.
        assertThrows(LdapException.class, () -> LdapUtil.tryDeleteEntry(conn, USERS_DN));
        assertTrue(LdapUtil.entryExists(conn, ADMIN_DN, "user"));
    }

    @Test
    void importsEntry() {
        LdapEntry sts = LdapUtil.getEntry(conn, SVC_REG_DN, "vmwLKUPServiceRegistration", "sso-sts");
        String copyDn = "cn=sso-copy," + SVC_REG_DN;
        // The read entry's attributes are written to the new DN with the new cn.
        LdapUtil.importEntry(conn, sts, copyDn, "sso-copy", null);

        LdapEntry copy = read(copyDn);
        // The copy keeps only vmwLKUPServiceRegistration as objectClass, without top.
        assertEquals(Set.of("vmwLKUPServiceRegistration"),
                LdapUtil.ldapEntryToStringSet(copy, "objectClass"));
        assertEquals("sso-copy", LdapUtil.ldapEntryToString(copy, "cn"));
        assertEquals("sso:sts", LdapUtil.ldapEntryToString(copy, "vmwLKUPServiceType"));
    }

    @Test
    void readsRootDse() {
        // The domain DN and the domain name agree: dc=example,dc=local gives example.local.
        assertEquals(DOMAIN_DN, LdapUtil.getDomainContext(conn));
        assertEquals("example.local", LdapUtil.getDomain(conn));
        // These are the fixed values the test directory is set up to report.
        assertEquals("6.5.0", LdapUtil.getLotusVersion(conn));
        assertEquals("0d6c4a0e-2f4b-4a51-9a3c-5b1e7c2d9f10", LdapUtil.getLotusObjectGuid(conn));
    }

    @Test
    void registersRemoteSites() {
        // The false flag gives the local registration container under cn=Sites.
        assertEquals(SVC_REG_DN, LdapUtil.fetchSvcRegBaseDn(DOMAIN_DN, "Default-First-Site", false));

        // Registering site-2 creates the registration base that fetchSvcRegBaseDn gives with true.
        LdapUtil.createRemoteSiteSvcRegistration(conn, "site-2");
        assertTrue(LdapUtil.remoteSiteSvcRegistrationExists(conn, "site-2"));
        assertTrue(LdapUtil.entryExists(conn,
                LdapUtil.fetchSvcRegBaseDn(DOMAIN_DN, "site-2", true), "Container"));

        // The removal goes down to the site's container under ForeignDomains.
        LdapUtil.removeRemoteSite(conn, "site-2");
        assertFalse(LdapUtil.remoteSiteSvcRegistrationExists(conn, "site-2"));
        assertFalse(LdapUtil.entryExists(conn, "cn=site-2," + FOREIGN_DOMAINS_DN, "Container"));

        // Registering the local site's own name creates nothing under ForeignDomains.
        LdapUtil.createRemoteSiteSvcRegistration(conn, "Default-First-Site");
        assertFalse(LdapUtil.entryExists(conn, "cn=Default-First-Site," + FOREIGN_DOMAINS_DN,
                "Container"));
    }

    @Test
    void readsForeignDomainNames() {
        // This gives names only, while getAllLinkedDomains maps ids to names.
        assertEquals(List.of("other.local"), LdapUtil.getForeignDomains(conn));
    }

    @Test
    void readsLinkedDomainsOfThisMachine() throws Exception {
        // The af.* properties feed the machine account that getAllLinkedDomains binds with; they
        // stay set for the rest of the JVM.
        System.setProperty("af.domainName", "example.local");
        System.setProperty("af.machineAccount", "machine-1");
        System.setProperty("af.machinePassword", "wrong");
        // A rejected machine bind surfaces as IllegalStateException, not as an empty map.
        assertThrows(IllegalStateException.class, LdapUtil::getAllLinkedDomains);

        System.setProperty("af.machinePassword", "Machine!23");

        // The map goes from the linked domain's id to its name.
        assertEquals(Map.of("5b2e9d47-1c80-4f6a-8e3b-a49f0c7d2e61", "other.local"),
                LdapUtil.getAllLinkedDomains());
    }
}
