/*
 * JAXB binding for one status element, pairing a connection status code with the time in
 * milliseconds to wait before reconnecting; both come from required attributes.
 */
package priralio.common.jaxb.reconnect;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * @Status.java
 * 접속 상태 코드별 재접속 대기 시간(ms)을 가져온다.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "status")
public class Status {

    @XmlAttribute(name = "code", required = true)
    protected String code;
    /**
     * A primitive int, so if JAXB never sets it the getter returns 0 rather than null.
     */
    @XmlAttribute(name = "milliseconds", required = true)
    protected int milliseconds;

    public String getCode() {
        return code;
    }

    public int getMilliseconds() {
        return milliseconds;
    }

}
