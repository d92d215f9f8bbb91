/*
 * Binds the root mime element, a sequence of mime-mapping children each unmarshalled into a
 * MimeMapping; MimeUtil walks this list to build its lookup table.
 */
package priralio.mms.common.mime;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * MIME TYPE 을 mapping 하여 가져온다.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "mimeMapping"
})
@XmlRootElement(name = "mime")
public class Mime {

    @XmlElement(name = "mime-mapping", required = true)
    protected List<MimeMapping> mimeMapping;

    // Returns the live list, created empty on first access so callers need no null check.
    public List<MimeMapping> getMimeMapping() {
        if (mimeMapping == null) {
            mimeMapping = new ArrayList<MimeMapping>();
        }
        return this.mimeMapping;
    }

}
