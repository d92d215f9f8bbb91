/*
 * Holds one extension and mime-type pair from a mime-mapping element; MimeUtil stores each pair as
 * mime type to extension.
 */
package priralio.mms.common.mime;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * 
 * Mime.java 에서 mapping 한 결과를 담을 객체
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "extension",
    "mimeType"
})
@XmlRootElement(name = "mime-mapping")
public class MimeMapping {

    // Collapsed by CollapsedStringAdapter on unmarshal, so whitespace around the extension is
    // dropped.
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "NCName")
    protected String extension;
    // Mapped from the hyphenated mime-type element with no adapter, so its text is kept exactly as
    // written, spaces included, and it becomes the key MimeUtil looks up.
    @XmlElement(name = "mime-type", required = true)
    protected String mimeType;

    public String getExtension() {
        return extension;
    }

    public void setExtension(String value) {
        this.extension = value;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String value) {
        this.mimeType = value;
    }

}
