/*
 * Opens the Windows-MY key store through the provider registered as SunMSCAPI and returns it
 * loaded, ready for listing aliases and reading keys.
 */
package utils;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

public class KeyStoreUtils {

    //Opens the user's personal certificate store (Windows "MY")
    public static KeyStore LoadKeyStore() throws KeyStoreException, NoSuchProviderException,
            IOException, NoSuchAlgorithmException, CertificateException {
        // Throws NoSuchProviderException when no provider of that name is registered.
        KeyStore keystore = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
        // A key store must be loaded before any other call; with a null stream and password the
        // provider fills it from its own source.
        keystore.load(null, null);

        return keystore;
    }
}
