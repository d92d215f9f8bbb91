/*
 * Binds one code element: repeated result tokens and a description as child elements, plus desc
 * and msgtype attributes. JAXB fills the fields directly; each result string passes through
 * CollapsedStringAdapter, so its whitespace is trimmed and collapsed, while description, desc and
 * msgtype keep their text as written.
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
 * @Code.java
 * parse된 result 값 재전송 규격 일때의 값을 가져온다.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "result",
    "description"
})
@XmlRootElement(name = "code")
public class Code {

    // Each result child adds one string, kept in document order; the schema type is declared as
    // NMTOKEN.
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "NMTOKEN")
    protected java.util.List<String> result;
    @XmlElement(required = true)
    protected String description;
    // The desc attribute is separate from the description element above; both are marked required.
    @XmlAttribute(name = "desc", required = true)
    @XmlSchemaType(name = "anySimpleType")
    protected String desc;
    @XmlAttribute(name = "msgtype", required = true)
    @XmlSchemaType(name = "anySimpleType")
    protected String msgtype;

    // Never returns null: a missing list is replaced by a new empty one, and changes to the
    // returned list change this object.
    public java.util.List<String> getResult() {
        if (result == null) {
            result = new ArrayList<String>();
        }
        return this.result;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String value) {
        this.desc = value;
    }

    public String getMsgtype() {
        return msgtype;
    }

    public void setMsgtype(String value) {
        this.msgtype = value;
    }

}
