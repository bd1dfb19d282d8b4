//Host example, started by stubs/signer: does the part of the web page in the browser with the Java Plug-in,
//which no browser runs any more. It creates the applet, calls init(), makes one call as the page's
//JavaScript would, waits for the callback on the window (the JSObject stand-in), prints it, then stop() and destroy().
package host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import netscape.javascript.JSObject;

import web.Signer;

public class Page {

    public static void main(String[] args) throws Exception {
        Signer signer = new Signer();
        signer.init();

        //The page's own object, handed back with the callback
        String context = "page-context";

        if (args.length == 1 && args[0].equals("LoadCertificateList")) {
            signer.LoadCertificateList("callBack", context);
        } else if (args.length == 2 && args[0].equals("CertificateListFromIssuer")) {
            signer.CertificateListFromIssuer("callBack", args[1], context);
        } else if (args.length == 3 && args[0].equals("SignDocument")) {
            String document = new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8);
            signer.SignDocument("callBack", args[1], document, context);
        } else {
            System.err.println("usage: LoadCertificateList | CertificateListFromIssuer <issuer> | SignDocument <thumbprint> <file.xml>");
            System.exit(2);
        }

        Object[] call = JSObject.CALLS.poll(60, TimeUnit.SECONDS);
        if (call == null) {
            System.err.println("no callback from the applet");
            System.exit(1);
        }

        Object[] arguments = (Object[]) call[1];
        System.out.println("function: " + call[0]);
        System.out.println("result: " + arguments[0]);
        System.out.println("context: " + arguments[1]);

        if (args[0].equals("SignDocument")) {
            System.out.println("getError(): " + signer.getError());
        }

        signer.stop();
        signer.destroy();
        System.exit(0);
    }
}
