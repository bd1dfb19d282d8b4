//Stand-in for the user's personal Windows certificate store ("MY"): the entries of a PKCS12 file,
//whose path and password are the system properties mscapi.store and mscapi.storepass.
//Like Windows, it returns the keys whatever password is asked: a card asks its PIN when it signs.
//Only what the applet calls is answered; the rest throws UnsupportedOperationException.
package mscapi;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class WindowsMyKeyStore extends KeyStoreSpi {

    private final Map<String, Certificate> _certificates = new LinkedHashMap<>();
    private final Map<String, Key> _keys = new HashMap<>();
    private final Map<String, Certificate[]> _chains = new HashMap<>();

    //Reads the entries of the PKCS12 file; the stream and password of the caller are not used
    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        char[] filePassword = System.getProperty("mscapi.storepass", "").toCharArray();

        try (InputStream file = new FileInputStream(System.getProperty("mscapi.store"))) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(file, filePassword);

            for (String alias : Collections.list(store.aliases())) {
                _certificates.put(alias, store.getCertificate(alias));

                if (store.isKeyEntry(alias)) {
                    _keys.put(alias, store.getKey(alias, filePassword));
                    _chains.put(alias, store.getCertificateChain(alias));
                }
            }
        } catch (KeyStoreException | UnrecoverableKeyException ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(_certificates.keySet());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return _certificates.containsKey(alias);
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return _keys.containsKey(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return _certificates.containsKey(alias) && !_keys.containsKey(alias);
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        return _certificates.get(alias);
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return _chains.get(alias);
    }

    //Returns the key whatever password is given
    @Override
    public Key engineGetKey(String alias, char[] password) {
        return _keys.get(alias);
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void engineDeleteEntry(String alias) {
        throw new UnsupportedOperationException();
    }


    @Override
    public int engineSize() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
        throw new UnsupportedOperationException();
    }
}
