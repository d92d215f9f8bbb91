/*
 * JAXB binding for one code element of convert.xml, pairing the value of its converted attribute
 * with the value of its lgu attribute. Both attributes are required, and field access lets JAXB
 * fill the fields directly, so the class offers only getters.
 */
package priralio.common.jaxb.convert;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * @Code.java
 * convert.xml 의 code 값(고객사 코드, LGU+ 코드)을 가져온다.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "code")
public class Code {

    @XmlAttribute(name = "converted", required = true)
    protected String convertedCode;
    @XmlAttribute(name = "lgu", required = true)
    protected String lguCode;

    public String getConvertedCode() {
        return convertedCode;
    }

    public String getLguCode() {
        return lguCode;
    }

}
