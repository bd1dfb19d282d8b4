/*
 * Browser applet that exposes certificate listing and XML signing to page scripts, running the
 * work off the calling thread. Each public command method checks that nothing is queued or
 * running, stores its arguments in fields and raises _startExecute. A timer thread started by init
 * polls every 500 ms, marks the command as executing and dispatches it through _processCommand to
 * CertificateUtils. The result is passed to a named JavaScript window function together with the
 * caller's callback object. The fields are shared by the browser thread and the timer thread, and
 * only one command is handled at a time.
 */
package web;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import exceptions.SignerException;

import java.applet.Applet;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.crypto.dsig.XMLSignatureException;

import netscape.javascript.JSObject;

import utils.CertificateUtils;

import viewModels.CertificateViewModel;

//This class is instantiated by the browser and provides signing interface for JS
public class Signer extends Applet {

    private String _commandToExecute = "";
    private String _callBackFunction = "";
    private String _commandArgument = "";

    private boolean _terminate = false;
    /**
     * Written by script calls and read by the timer thread; together these two flags form the busy
     * state.
     */
    private volatile boolean _executing = false;
    private volatile boolean _startExecute = false;

    private String _documentToSign = "";

    private Object _jsCallBack = null;

    /**
     * Holds only the outcome of the last signing: SignDocument clears it and _resetCommand leaves
     * it alone, so scripts can read it through getError after the callback.
     */
    private String _error = "";

    //Returns the error of the last signing attempt
    public String getError() {
        return _error;
    }

    @Override
    //The init is called by the browser when it runs the applet
    public void init() {
        startMainLoop();
    }

    //The destroy event is called by the browser when the applet is destroyed
    @Override
    public void destroy() {
        // The timer cancels itself on its next tick after seeing this flag, so a command already
        // running still completes.
        _terminate = true;
    }

    //Loads the list of the certs into the JS
    public void LoadCertificateList(String callBack, Object jsCallBack) throws Exception {
        // Rejects a new request while one is queued or running, since its fields would overwrite
        // those the timer thread is about to use.
        if (_executing || _startExecute) {
            throw new Exception("applet busy");
        }

        _commandToExecute = "LoadCertificateList";
        _callBackFunction = callBack;
        _jsCallBack = jsCallBack;

        // Raised last so the timer never sees the flag before the command fields are filled.
        _startExecute = true;
    }

    //Loads only the certificates from the given issuer
    public void CertificateListFromIssuer(String callBack, String issuer, Object jsCallBack) throws Exception {
        if (_executing || _startExecute) {
            throw new Exception("applet busy");
        }

        _commandToExecute = "CertificateListFromIssuer";
        _callBackFunction = callBack;
        _commandArgument = issuer;
        _jsCallBack = jsCallBack;

        _startExecute = true;
    }

    //Sign the document
    public void SignDocument(String callBack, String thumbPrint, String document, Object jsCallBack) throws Exception {
        if (_executing || _startExecute) {
            throw new Exception("applet busy");
        }

        // _resetCommand does not clear this field, so the document stays until the next
        // SignDocument call.
        _documentToSign = document;

        _commandToExecute = "SignDocument";
        _callBackFunction = callBack;
        _commandArgument = thumbPrint;
        _jsCallBack = jsCallBack;

        // Clearing the error here means getError after this command's callback reflects only this
        // attempt.
        _error = "";

        _startExecute = true;
    }

    //Starts command execution loop
    private void startMainLoop() {
        // A Timer runs its tasks on one background thread, so commands run one after another and
        // never at the same time.
        Timer timer = new Timer();

        TimerTask watch = new TimerTask() {
            @Override
            public void run() {
                if (_terminate) {
                    // Both the task and its timer are cancelled so the background thread ends.
                    this.cancel();
                    timer.cancel();
                    return;
                }

                if (_executing) {
                    return;
                }

                // _executing is raised before _startExecute is dropped, so the busy check sees the
                // applet as busy at every moment in between.
                if (_startExecute) {
                    _executing = true;
                    _startExecute = false;

                    _processCommand();
                }
            }
        };

        // The first check runs after 500 ms and later ones every 500 ms, so a command waits up to
        // about half a second before it starts.
        timer.schedule(watch, 500, 500);
    }

    //Calls the correct function based on the _commandToExecute parameter
    private void _processCommand() {
        try {
            // Each branch resets only after its callback returns, so _jsCallBack and
            // _callBackFunction are still set while the call is made; an unknown command is simply
            // cleared.
            switch (_commandToExecute) {
                case "LoadCertificateList":
                    System.out.println("EnumCerts");
                    this.EnumCerts();
                    this._resetCommand();
                    break;
                case "SignDocument":
                    System.out.println("SignDocument");
                    this.InternalSignDocument();
                    this._resetCommand();
                    break;
                case "CertificateListFromIssuer":
                    System.out.println("CertificateListFromIssuer");
                    this.EnumCertsFromIssuer();
                    this._resetCommand();
                    break;
                default:
                    this._resetCommand();
                    break;
            }
        } catch (Exception exception) {
            System.out.println(exception.getMessage());

            // Resetting here clears _executing even when a command or callback throws; otherwise
            // every later request would be refused as busy.
            this._resetCommand();
        }

    }

    //Resets the command execution
    private void _resetCommand() {
        this._commandToExecute = "";
        this._callBackFunction = "";
        this._jsCallBack = null;
        this._commandArgument = "";
        this._executing = false;
    }

    //Returns the list of certificates to JS.
    private void EnumCerts() {
        ArrayList<CertificateViewModel> result = CertificateUtils.EnumCerts();

        // Excluding private fields replaces Gson's default exclusions. CertificateViewModel's
        // fields are public, so all six are written under their own names, with dates in Gson's
        // default format.
        Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.PRIVATE).create();
        String output = gson.toJson(result);

        this.CallJSCallback(output);
    }

    //Returns the list of certificates, filtered by the issuer's name, to JS.
    private void EnumCertsFromIssuer() {
        ArrayList<CertificateViewModel> result = CertificateUtils.EnumCertsFromIssuer(_commandArgument);

        Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.PRIVATE).create();
        String output = gson.toJson(result);

        this.CallJSCallback(output);
    }

    //Signs the document. The result is returned to the JS
    private void InternalSignDocument() {
        // On any failure the callback receives an empty string and the reason is left in _error
        // for getError.
        String result = "";

        try {
            result = CertificateUtils.SignDocument(_commandArgument, _documentToSign);
        } catch (XMLSignatureException signatureException) {
            // Any XMLSignatureException, including one raised while the private key is used for
            // signing, is reported as WRONG_PIN.
            _error = "WRONG_PIN";
        } catch (SignerException signerException) {
            // Both branches store the message, so NO_CERT_FOUND and any other SignerException
            // message reach _error unchanged.
            switch (signerException.getMessage()) {
                case "NO_CERT_FOUND":
                    _error = signerException.getMessage();
                    break;
                default:
                    _error = signerException.getMessage();
                    break;
            }
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            // Other failures store the exception's class name and message, such as a parse error
            // in the document.
            _error = ex.toString();
        }

        this.CallJSCallback(result);
    }

    //Calls the JS callback function
    private void CallJSCallback(String argument) {
        // Calls the window-level function named by _callBackFunction, passing the result string
        // and the caller's callback object as its two arguments.
        JSObject window = JSObject.getWindow(this);

        Object[] arguments = {argument, _jsCallBack};
        window.call(_callBackFunction, arguments);
    }
}
