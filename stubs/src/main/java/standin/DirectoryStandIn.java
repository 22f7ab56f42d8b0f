// Stand-in for the domain's directory service, which cannot be had here: UnboundID's in-memory
// directory server on the loopback address, loaded from an LDIF file. The entry with the empty DN
// gives the root DSE's own attributes; its rootDomainNamingContext is the base DN.
package standin;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldif.LDIFException;
import com.unboundid.ldif.LDIFReader;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class DirectoryStandIn {

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Directory stand-in listening on "
                + InetAddress.getLoopbackAddress().getHostAddress() + ":" + args[0]);
        Thread.currentThread().join();
    }

    public static InMemoryDirectoryServer start(int port, String ldifPath)
            throws IOException, LDIFException, LDAPException {
        Entry rootDse = null;
        List<Entry> entries = new ArrayList<>();

        try (LDIFReader reader = new LDIFReader(ldifPath)) {
            for (Entry entry = reader.readEntry(); entry != null; entry = reader.readEntry()) {
                if (entry.getDN().isEmpty()) {
                    rootDse = entry;
                } else {
                    entries.add(entry);
                }
            }
        }

        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(
                rootDse.getAttributeValue("rootDomainNamingContext"));
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getLoopbackAddress(), port, null));
        // No schema, so the directory's own classes and attributes are taken as they are, and
        // entries come back with only their own attributes.
        config.setSchema(null);
        config.setGenerateOperationalAttributes(false);
        config.setCustomRootDSEAttributes(new ArrayList<>(rootDse.getAttributes()));

        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.addEntries(entries);
        server.startListening();
        return server;
    }
}
