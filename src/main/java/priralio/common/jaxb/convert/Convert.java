/*
 * Binds a root convert element to Java through JAXB field access: a required use attribute plus
 * repeated type children, each held as a Type. Unmarshalling fills the fields directly, and
 * callers reach the children through the live list from getType.
 */
package priralio.common.jaxb.convert;

import java.util.ArrayList;
import java.util.List;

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
 * @Convert.java
 * convert.xml 의 값을 읽어오는 class
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "type"
})
@XmlRootElement(name = "convert")
public class Convert {

    @XmlElement(required = true)
    protected List<Type> type;
    @XmlAttribute(name = "use", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "NCName")
    protected String use;

    // Creates the list on first call and returns that same live list, so adding to it changes this
    // object; there is no setter for it.
    public List<Type> getType() {
        if (type == null) {
            type = new ArrayList<Type>();
        }
        return this.type;
    }

    public String getUse() {
        return use;
    }

    public void setUse(String value) {
        this.use = value;
    }

}
