package viewModels;

import java.math.BigInteger;
import java.util.Date;

//The certificate representation, sent to JS
public class CertificateViewModel {

    public String Issuer;
    public String Thumbprint;
    public String IssuedTo;
    public Date ValidFrom;
    public Date ValidTo;
    public BigInteger SerialNo;
}
