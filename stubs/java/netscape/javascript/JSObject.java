//Stand-in for the browser's Java Plug-in JSObject: the window of the page that hosts the applet.
//No browser runs applets any more; call hands each call of a page function to the page in
//stubs/ (the host example, or a test), which waits for it in CALLS.
package netscape.javascript;

import java.applet.Applet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class JSObject {

    //The page's function calls, in order: the function's name, then its arguments
    public static final BlockingQueue<Object[]> CALLS = new LinkedBlockingQueue<>();

    //Returns the window of the page that holds the applet
    public static JSObject getWindow(Applet applet) {
        return new JSObject();
    }

    //Calls the page's function with the given arguments
    public Object call(String functionName, Object[] arguments) {
        CALLS.add(new Object[]{functionName, arguments});

        return null;
    }
}
