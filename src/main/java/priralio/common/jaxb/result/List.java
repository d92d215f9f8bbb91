/*
 * Binds a root list element carrying a service attribute and repeated code children, each
 * unmarshalled into a Code holding result tokens and a description. Because the class itself is
 * named List, the field and getter name java.util.List in full.
 */
package priralio.common.jaxb.result;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * 
 * @List.java
 * 파일을 읽은후 parse 된 값을 가져온다.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "code"
})
@XmlRootElement(name = "list")
public class List {

    @XmlElement(required = true)
    protected java.util.List<Code> code;
    // Passed through CollapsedStringAdapter on unmarshal, so a value of " sms " is read as "sms".
    @XmlAttribute(name = "service", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "NCName")
    protected String service;

    // Lazily created and returned live; with no code children it is empty, not null.
    public java.util.List<Code> getCode() {
        if (code == null) {
            code = new ArrayList<Code>();
        }
        return this.code;
    }

    public String getService() {
        return service;
    }

    public void setService(String value) {
        this.service = value;
    }

}
