/*
 * Signs XML documents and lists signing certificates from the key store returned by
 * KeyStoreUtils.LoadKeyStore, looking only at key entries. A certificate is identified by a
 * thumbprint: the SHA-1 digest of its DER encoding, turned into a string by
 * Base64Utils.toHexString and upper-cased. The listing methods emit this value, and the signing
 * path matches caller input against it. SignDocument parses the text, and InternalSignDocument
 * resolves the alias and certificate for the thumbprint, builds an enveloped XML signature and
 * appends it to the root element. The signed DOM is then turned back into a string. The public
 * listing methods print and swallow errors, returning an empty list.
 */
package utils;

import exceptions.SignerException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import viewModels.CertificateViewModel;

public class CertificateUtils {

    //Get the alias of the certificate, which has the given thumbPrint
    private static String GetCertificateAliasByThumbprint(String thumbPrint) throws KeyStoreException, NoSuchProviderException,
            IOException, NoSuchAlgorithmException, CertificateException, NoSuchFieldException, IllegalAccessException {
        // Normalising first lets callers pass a thumbprint with spaces or lower-case letters; it
        // is compared against the upper-cased hash below.
        thumbPrint = fixThumbPrint(thumbPrint);
        String result = "";

        KeyStore keystore = KeyStoreUtils.LoadKeyStore();
        Enumeration<String> en = keystore.aliases();

        // One digest instance serves the whole loop, because digest(byte[]) finishes the hash and
        // resets the instance, so each certificate is hashed from a clean state.
        MessageDigest digest = MessageDigest.getInstance("SHA-1");

        // Aliases are checked in key store enumeration order and the first key entry whose
        // thumbprint matches wins. If none matches, the empty string is returned, which
        // InternalSignDocument treats as not found.
        while (en.hasMoreElements()) {
            String alias = en.nextElement();

            //skip all certificates without private keys
            if (!keystore.isKeyEntry(alias)) {
                continue;
            }

            X509Certificate evalcert = (X509Certificate) keystore.getCertificate(alias);
            byte certificateBytes[] = evalcert.getEncoded();

            byte[] hashBytes = digest.digest(certificateBytes);
            String hashString = Base64Utils.toHexString(hashBytes).toUpperCase();

            // Both sides are upper case, so a match needs exactly the same characters; input of
            // another length or alphabet never matches.
            if (!thumbPrint.toUpperCase().equals(hashString)) {
                continue;
            }

            result = alias;
            break;
        }

        return result;
    }

    //Get the certificate, which has the given thumbPrint
    private static X509Certificate GetCertificateForThumbprint(String thumbPrint) throws KeyStoreException, NoSuchProviderException,
            IOException, NoSuchAlgorithmException, CertificateException, NoSuchFieldException, IllegalAccessException {
        // Runs the same match as the alias lookup but returns the certificate itself, or null when
        // no key entry matches. It loads the key store again instead of sharing an instance.
        thumbPrint = fixThumbPrint(thumbPrint);

        KeyStore keystore = KeyStoreUtils.LoadKeyStore();
        Enumeration<String> en = keystore.aliases();

        MessageDigest digest = MessageDigest.getInstance("SHA-1");

        while (en.hasMoreElements()) {
            String alias = en.nextElement();

            //skip all certificates without private keys
            if (!keystore.isKeyEntry(alias)) {
                continue;
            }

            X509Certificate evalcert = (X509Certificate) keystore.getCertificate(alias);
            byte certificateBytes[] = evalcert.getEncoded();

            byte[] hashBytes = digest.digest(certificateBytes);
            String hashString = Base64Utils.toHexString(hashBytes).toUpperCase();

            if (!thumbPrint.toUpperCase().equals(hashString)) {
                continue;
            }

            return evalcert;
        }

        return null;
    }

    /**
     * Removes every space and upper-cases, e.g. "ab 12 cd" becomes "AB12CD". Other separators such
     * as colons are kept, and a null thumbprint throws NullPointerException here.
     */
    private static String fixThumbPrint(String thumbPrint) {
        String result = thumbPrint;
        result = result.replaceAll(" ", "");

        return result.toUpperCase();
    }

    /*Performs the actual signing of the document
     Parameters:
     * thumbPrint - the thumbprint of the certificate
     * document2Sign - the parsed XML document
     */
    private static Document InternalSignDocument(String thumbPrint, Document document2Sign) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchProviderException, IOException, CertificateException,
            UnrecoverableEntryException, MarshalException, XMLSignatureException,
            SignerException, NoSuchFieldException, IllegalAccessException {
        String alias;

        // Key store and digest failures during the lookup are folded into an empty alias so they
        // surface as NO_CERT_FOUND; NoSuchFieldException and IllegalAccessException still
        // propagate.
        try {
            alias = GetCertificateAliasByThumbprint(thumbPrint);
        } catch (KeyStoreException | NoSuchProviderException | IOException | NoSuchAlgorithmException | CertificateException ex) {
            alias = "";
        }

        if (alias.equals("")) {
            throw new SignerException("NO_CERT_FOUND");
        }

        // Runs only once a non-empty alias was found, repeating the thumbprint match over a
        // freshly loaded key store.
        X509Certificate certificate = GetCertificateForThumbprint(thumbPrint);

        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");

        // XPath filter selecting every node that is not a ds:Signature element or inside one. This
        // leaves the signature appended under the root out of its own digest, which makes it an
        // enveloped signature.
        String enveloped = "not(ancestor-or-self::ds:Signature)";

        // The ds prefix used in the expression is bound to the XML Signature namespace through the
        // namespace map.
        TransformParameterSpec xpathTransformParameterSpec = new XPathFilterParameterSpec(enveloped, Collections.singletonMap("ds", XMLSignature.XMLNS));

        Transform envelopedTransform
                = fac.newTransform(Transform.XPATH,
                        xpathTransformParameterSpec);

        // An empty URI references the whole document that holds the signature; its nodes are
        // filtered by the XPath transform and digested with SHA-512.
        Reference ref
                = fac.newReference("", fac.newDigestMethod(DigestMethod.SHA512, null),
                        Collections.singletonList(envelopedTransform),
                        null, null);
        // SignedInfo uses inclusive canonicalization without comments and an RSA with SHA-1
        // signature method, so the key under the alias must be an RSA key.
        SignedInfo si
                = fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE,
                        (C14NMethodParameterSpec) null),
                        fac.newSignatureMethod(SignatureMethod.RSA_SHA1, null),
                        Collections.singletonList(ref));

        KeyStore keystore = KeyStoreUtils.LoadKeyStore();

        KeyStore.PasswordProtection pp = new KeyStore.PasswordProtection("".toCharArray());

        // The cast relies on the alias holding a private key entry; the alias lookup only returns
        // aliases that pass isKeyEntry.
        KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) keystore.getEntry(alias, pp);

        KeyInfoFactory kif = fac.getKeyInfoFactory();

        // KeyInfo carries, inside one X509Data element, the subject name as an RFC 2253 string
        // followed by the certificate itself.
        List x509Content = new ArrayList();
        x509Content.add(certificate.getSubjectX500Principal().getName(X500Principal.RFC2253));
        x509Content.add(certificate);

        X509Data xd = kif.newX509Data(x509Content);
        KeyInfo ki = kif.newKeyInfo(Collections.singletonList(xd));

        PrivateKey pk = keyEntry.getPrivateKey();

        // Passing the root element as parent makes sign() append ds:Signature as its last child,
        // changing document2Sign in place; the same object is returned.
        DOMSignContext dsc = new DOMSignContext(pk, document2Sign.getDocumentElement());
        XMLSignature signature = fac.newXMLSignature(si, ki);

        // The private key is used here; Signer reports any XMLSignatureException raised from this
        // call as WRONG_PIN.
        signature.sign(dsc);

        return document2Sign;
    }

    /**
     * Builds one view model per key entry, in enumeration order. Thumbprint is computed as in the
     * lookups, so a listed value can be passed back to SignDocument unchanged.
     */
    private static ArrayList<CertificateViewModel> GetListOfCertificates() throws KeyStoreException, NoSuchProviderException,
            IOException, NoSuchAlgorithmException, CertificateException, NoSuchFieldException, IllegalAccessException {
        ArrayList<CertificateViewModel> result = new ArrayList<>();

        KeyStore keystore = KeyStoreUtils.LoadKeyStore();

        Enumeration<String> en = keystore.aliases();

        MessageDigest digest = MessageDigest.getInstance("SHA-1");

        while (en.hasMoreElements()) {
            String alias = en.nextElement();

            //skip all certificates without private keys
            if (!keystore.isKeyEntry(alias)) {
                continue;
            }

            X509Certificate evalcert = (X509Certificate) keystore.getCertificate(alias);
            byte certificateBytes[] = evalcert.getEncoded();

            byte[] hashBytes = digest.digest(certificateBytes);
            String hashString = Base64Utils.toHexString(hashBytes).toUpperCase();

            CertificateViewModel cert = new CertificateViewModel();

            cert.Thumbprint = hashString;
            // Issuer is the same getIssuerDN().getName() string that GetCertificatesFromIssuer
            // compares against, so a listed Issuer can be reused as that filter.
            cert.Issuer = evalcert.getIssuerDN().getName();
            cert.IssuedTo = evalcert.getSubjectDN().getName();
            cert.ValidFrom = evalcert.getNotBefore();
            cert.ValidTo = evalcert.getNotAfter();
            cert.SerialNo = evalcert.getSerialNumber();

            result.add(cert);
        }

        return result;
    }

    //Returns the list of certificates for the Signer class.
    public static ArrayList<CertificateViewModel> EnumCerts() {
        ArrayList<CertificateViewModel> result = new ArrayList<>();

        // If loading or hashing fails, the message is printed and the empty list is returned.
        // Entries gathered before the failure are dropped, because the assignment never happens.
        try {
            result = GetListOfCertificates();
        } catch (KeyStoreException | NoSuchProviderException | IOException | NoSuchAlgorithmException | CertificateException | IllegalAccessException | NoSuchFieldException ex) {
            System.out.println(ex.getMessage());
        }

        return result;
    }

    /*Signs the document (given as string) with the certificate specified by its thumbprint
     Parameters:
     * thumbPrint - the thumbprint of the certificate
     * document2Sign - the XML document (as string)
     */
    public static String SignDocument(String thumbPrint, String document2Sign) throws ParserConfigurationException, SAXException,
            IOException, NoSuchAlgorithmException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchProviderException, CertificateException,
            UnrecoverableEntryException, MarshalException, XMLSignatureException, TransformerException,
            SignerException, NoSuchFieldException, IllegalAccessException {
        byte[] documentBytes = document2Sign.getBytes(Charset.forName("UTF-8"));

        // DocumentBuilderFactory.setFeature throws ParserConfigurationException when the parser
        // lacks one of the features set below, so parsing never runs without them.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness lets the ds:Signature test in the XPath filter and the signature
        // elements resolve by namespace.
        dbf.setNamespaceAware(true);
        //do not resolve external entities or DTDs of the incoming document
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        Document document = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(documentBytes));
        // Signing mutates the parsed DOM, which is then serialized by
        // DocumentUtils.GetStringFromDocument.
        Document signedDocument = InternalSignDocument(thumbPrint, document);

        return DocumentUtils.GetStringFromDocument(signedDocument);
    }

    /**
     * Same listing as GetListOfCertificates, but keeps only key entries whose issuer name equals
     * the argument exactly, case and spacing included. The filter runs before hashing, so
     * certificates that don't match are never digested.
     */
    private static ArrayList<CertificateViewModel> GetCertificatesFromIssuer(String issuer) throws CertificateException, IllegalAccessException,
            NoSuchAlgorithmException, KeyStoreException, NoSuchFieldException, NoSuchProviderException, IOException {
        ArrayList<CertificateViewModel> result = new ArrayList<>();

        KeyStore keystore = KeyStoreUtils.LoadKeyStore();

        Enumeration<String> en = keystore.aliases();

        MessageDigest digest = MessageDigest.getInstance("SHA-1");

        while (en.hasMoreElements()) {
            String alias = en.nextElement();

            //skip all certificates without private keys
            if (!keystore.isKeyEntry(alias)) {
                continue;
            }

            X509Certificate evalcert = (X509Certificate) keystore.getCertificate(alias);

            // equals returns false for a null argument, so a null issuer yields an empty list.
            if (!evalcert.getIssuerDN().getName().equals(issuer)) {
                continue;
            }

            byte certificateBytes[] = evalcert.getEncoded();

            byte[] hashBytes = digest.digest(certificateBytes);
            String hashString = Base64Utils.toHexString(hashBytes).toUpperCase();

            CertificateViewModel cert = new CertificateViewModel();

            cert.Thumbprint = hashString;
            cert.Issuer = evalcert.getIssuerDN().getName();
            cert.IssuedTo = evalcert.getSubjectDN().getName();
            cert.ValidFrom = evalcert.getNotBefore();
            cert.ValidTo = evalcert.getNotAfter();
            cert.SerialNo = evalcert.getSerialNumber();

            result.add(cert);
        }

        return result;
    }

    //Returns the list of certificates, filtered by the issuer's name, for the Signer class.
    public static ArrayList<CertificateViewModel> EnumCertsFromIssuer(String issuer) {
        ArrayList<CertificateViewModel> result = new ArrayList<>();

        // Failures are printed and an empty list is returned, as in EnumCerts.
        try {
            result = GetCertificatesFromIssuer(issuer);
        } catch (KeyStoreException | NoSuchProviderException | IOException | NoSuchAlgorithmException | CertificateException | IllegalAccessException | NoSuchFieldException ex) {
            System.out.println(ex.getMessage());
        }

        return result;
    }
}
