/*
 * Checked exception whose message carries a signing error code, such as NO_CERT_FOUND.
 */
package exceptions;

public class SignerException extends Exception {

    public SignerException(String message) {
        super(message);
    }
}
