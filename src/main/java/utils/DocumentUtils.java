/*
 * Serializes a DOM document to a string by running it through a default transformer into an
 * in-memory writer.
 */
package utils;

import java.io.StringWriter;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class DocumentUtils {

    //Returns the XML document as a string
    public static String GetStringFromDocument(Document document) throws TransformerException {
        StringWriter writer = new StringWriter();

        // A transformer made without a stylesheet copies its source unchanged, so output settings
        // such as encoding and indentation are the factory defaults.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(writer));

        return writer.toString();
    }
}
