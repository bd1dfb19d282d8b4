/*
 * Tests the applet's page calls end to end: each test calls a Signer method with a callback name
 * and a context, takes the call the applet queues on JSObject.CALLS and checks its arguments.
 * Expected thumbprints and keys are read straight from the PKCS12 file named by mscapi.store and
 * mscapi.storepass, not through the code under test. A fresh Signer is initialized before each
 * test and destroyed after it.
 */
package web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import netscape.javascript.JSObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

//Drives the applet as the page does, on stubs/store.p12 through the Windows-MY stand-in
public class SignerTest {

    private static final String DOCUMENT = "<invoice id=\"1\"><amount>10</amount></invoice>";

    private Signer _signer;

    @Before
    public void setUp() {
        // A callback left over from an earlier test would otherwise be taken as this test's
        // result.
        JSObject.CALLS.clear();
        _signer = new Signer();
        _signer.init();
    }

    @After
    public void tearDown() {
        _signer.destroy();
    }

    //Waits for the page's callback and returns its arguments, then lets the applet finish the command
    private static Object[] Callback() throws InterruptedException {
        // After ten seconds poll returns null and the test fails instead of hanging; call[0] is
        // the function name and call[1] the argument array.
        Object[] call = JSObject.CALLS.poll(10, TimeUnit.SECONDS);
        assertNotNull("no callback", call);
        assertEquals("callBack", call[0]);
        Thread.sleep(200);

        return (Object[]) call[1];
    }

    private static Certificate GetCertificate(String alias) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Both properties must be set: a missing one throws NullPointerException here.
        try (InputStream file = new FileInputStream(System.getProperty("mscapi.store"))) {
            store.load(file, System.getProperty("mscapi.storepass").toCharArray());
        }

        return store.getCertificate(alias);
    }

    //The upper-case hex SHA-1 of the certificate's encoding
    private static String Thumbprint(String alias) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(GetCertificate(alias).getEncoded());

        // BigInteger(1, …) reads the digest as positive and %040X pads it to 40 digits, so leading
        // zero bytes survive: a digest starting 00 1F prints as 001F….
        return String.format("%040X", new BigInteger(1, digest));
    }

    private static List<String> SortedThumbprints(Object json) {
        List<String> result = new ArrayList<>();
        // Each array element is an object whose Thumbprint string is collected; sorting makes the
        // check independent of the order in which the applet lists them.
        for (JsonElement cert : JsonParser.parseString((String) json).getAsJsonArray()) {
            result.add(cert.getAsJsonObject().get("Thumbprint").getAsString());
        }
        Collections.sort(result);

        return result;
    }

    @Test
    public void LoadCertificateListGivesTheKeyEntries() throws Exception {
        Object context = new Object();
        _signer.LoadCertificateList("callBack", context);
        Object[] arguments = Callback();

        List<String> expected = Arrays.asList(Thumbprint("alice"), Thumbprint("bob"), Thumbprint("dave"));
        Collections.sort(expected);
        assertEquals(expected, SortedThumbprints(arguments[0]));
        // The context must come back as the very same object.
        assertSame(context, arguments[1]);
    }

    @Test
    public void CertificateListFromIssuerGivesOnlyThatIssuers() throws Exception {
        _signer.CertificateListFromIssuer("callBack", "CN=Test CA, O=Example", null);
        assertEquals(Collections.singletonList(Thumbprint("alice")), SortedThumbprints(Callback()[0]));

        _signer.CertificateListFromIssuer("callBack", "CN=Nobody", null);
        // An issuer that no certificate has yields the JSON text of an empty array.
        assertEquals("[]", Callback()[0]);
    }

    @Test
    public void SignDocumentGivesAValidEnvelopedSignature() throws Exception {
        // Sent lower-case with a space after each byte pair, so AB12 becomes "ab 12 ", which
        // checks that the applet accepts that form.
        String thumbPrint = Thumbprint("alice").toLowerCase().replaceAll("(..)", "$1 ");
        _signer.SignDocument("callBack", thumbPrint, DOCUMENT, null);
        String signed = (String) Callback()[0];

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Without namespace awareness getElementsByTagNameNS would not find the signature element.
        dbf.setNamespaceAware(true);
        Document document = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(signed)));
        Node signature = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
        assertSame(document.getDocumentElement(), signature.getParentNode());

        // Validates against alice's public key read from the file, not a key carried in the
        // signature.
        DOMValidateContext context = new DOMValidateContext(GetCertificate("alice").getPublicKey(), signature);
        //JDK 17 refuses rsa-sha1 under secure validation
        context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
        assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
        assertEquals("", _signer.getError());

        //the signature covers the content: a changed amount no longer validates
        document.getElementsByTagName("amount").item(0).setTextContent("1000");
        // Validating again after the edit recomputes the reference digest, which no longer
        // matches.
        assertFalse(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
    }

    @Test
    public void SignDocumentErrors() throws Exception {
        _signer.SignDocument("callBack", "00", DOCUMENT, null);
        assertEquals("", Callback()[0]);
        // "00" matches no certificate: the result is empty and the error code names the cause.
        assertEquals("NO_CERT_FOUND", _signer.getError());

        //a DSA key cannot make the rsa-sha1 signature
        _signer.SignDocument("callBack", Thumbprint("dave"), DOCUMENT, null);
        assertEquals("", Callback()[0]);
        // The failure with dave's key is reported under the WRONG_PIN code.
        assertEquals("WRONG_PIN", _signer.getError());

        _signer.SignDocument("callBack", Thumbprint("bob"), DOCUMENT, null);
        assertNotEquals("", Callback()[0]);
        // A successful call clears the error left by the previous one; bob's thumbprint, given
        // upper-case without spaces, is accepted too.
        assertEquals("", _signer.getError());
    }
}
