/*
 * Binds a root list element whose repeated status children unmarshal into Status objects; the
 * class name shadows java.util.List, so the field and getter spell out the full type.
 */
package priralio.common.jaxb.reconnect;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * @List.java
 * parse 된 결과를 status list 형태로 가져온다.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "status"
})
@XmlRootElement(name = "list")
public class List {

    @XmlElement(required = true)
    protected java.util.List<Status> status;

    // Returns the live list, created empty when none was parsed.
    public java.util.List<Status> getStatus() {
        if (status == null) {
            status = new ArrayList<Status>();
        }
        return this.status;
    }

}
