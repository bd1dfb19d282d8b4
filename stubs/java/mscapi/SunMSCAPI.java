//Stand-in for the Windows certificate store's provider (SunMSCAPI), which only the JRE on Windows has:
//it offers KeyStore type Windows-MY, read here from a PKCS12 file (WindowsMyKeyStore).
//Registered as the JRE on Windows registers it, through stubs/java.security.
package mscapi;

import java.security.Provider;

public class SunMSCAPI extends Provider {

    public SunMSCAPI() {
        super("SunMSCAPI", 1.0, "Stand-in for the Windows certificate store, read from a PKCS12 file");

        put("KeyStore.Windows-MY", WindowsMyKeyStore.class.getName());
    }
}
