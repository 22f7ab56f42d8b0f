/*
 * One server serves every test of a subclass, so a test may add or delete entries freely. The
 * snapshot taken right after loading is restored before each test, and the connection opened then
 * is closed after it.
 */
package com.vmware.sso.ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerSnapshot;
import com.vmware.sso.interop.ldap.ILdapConnection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import standin.DirectoryStandIn;

/*
 * Runs a test class against the directory stand-in on stubs/directory.ldif, with the data put back
 * before each test and a connection bound as the sample administrator.
 */
public abstract class DirectoryTest {
    protected static final String DOMAIN_DN = "dc=example,dc=local";
    protected static final String CONFIG_DN = "cn=Configuration," + DOMAIN_DN;
    protected static final String FOREIGN_DOMAINS_DN = "cn=ForeignDomains," + CONFIG_DN;
    protected static final String SVC_REG_DN = "cn=ServiceRegistrations,cn=LookupService,"
            + "cn=Default-First-Site,cn=Sites," + CONFIG_DN;
    protected static final String ADMIN = "administrator@example.local";
    protected static final String PASSWORD = "Admin!23";

    private static InMemoryDirectoryServer server;
    private static InMemoryDirectoryServerSnapshot snapshot;
    protected ILdapConnection conn;

    @BeforeAll
    static void startDirectory() throws Exception {
        // The server is fixed at LdapUtil.LDAP_PORT, so test classes run in parallel would compete
        // for the port.
        server = DirectoryStandIn.start(LdapUtil.LDAP_PORT, "stubs/directory.ldif");
        // The snapshot is taken before any test runs, so it holds only the loaded data.
        snapshot = server.createSnapshot();
    }

    @AfterAll
    static void stopDirectory() {
        server.shutDown(true);
    }

    @BeforeEach
    void connect() {
        // The restore comes before connecting, so the bind sees the original administrator entry
        // even if an earlier test changed it.
        server.restoreSnapshot(snapshot);
        conn = LdapUtil.getLdapConnection("localhost", LdapUtil.LDAP_PORT, ADMIN, PASSWORD);
    }

    @AfterEach
    void close() {
        conn.close();
    }
}
