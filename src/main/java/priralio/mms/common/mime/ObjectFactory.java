package priralio.mms.common.mime;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the priralio.mms.common.mime package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * The empty namespace matches the unqualified element names used in the mime XML.
     */
    private static final QName _Extension_QNAME = new QName("", "extension");
    private static final QName _MimeType_QNAME = new QName("", "mime-type");

    public ObjectFactory() {
    }

    public MimeMapping createMimeMapping() {
        return new MimeMapping();
    }

    public Mime createMime() {
        return new Mime();
    }

    /**
     * This wraps a bare string as a top-level extension element. The null scope marks it as
     * global, not tied to MimeMapping.
     */
    @XmlElementDecl(namespace = "", name = "extension")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    public JAXBElement<String> createExtension(String value) {
        return new JAXBElement<String>(_Extension_QNAME, String.class, null, value);
    }

    /**
     * This wraps a string as a top-level mime-type element. It has no adapter, so its whitespace
     * is kept as given.
     */
    @XmlElementDecl(namespace = "", name = "mime-type")
    public JAXBElement<String> createMimeType(String value) {
        return new JAXBElement<String>(_MimeType_QNAME, String.class, null, value);
    }

}
