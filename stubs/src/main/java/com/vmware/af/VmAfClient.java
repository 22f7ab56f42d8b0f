// Stand-in for the client of the machine's local authentication-framework service, which cannot be
// had here: it reads the domain and the machine account from the system properties af.domainName,
// af.machineAccount and af.machinePassword.
package com.vmware.af;

public class VmAfClient {

    public static class Credentials {
        private final String userName;
        private final String password;

        Credentials(String userName, String password) {
            this.userName = userName;
            this.password = password;
        }

        public String getUserName() {
            return userName;
        }

        public String getPassword() {
            return password;
        }
    }

    public VmAfClient(String host) {
    }

    public String getDomainName() {
        return System.getProperty("af.domainName");
    }

    public Credentials getMachineAccountCredentials() {
        return new Credentials(System.getProperty("af.machineAccount"),
                System.getProperty("af.machinePassword"));
    }
}
