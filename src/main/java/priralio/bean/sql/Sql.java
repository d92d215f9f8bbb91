/*
 * JAXB binding for one sql element: its text content becomes statement and its required id
 * attribute becomes id. Sqlmap holds a list of these, and both fields are only read through the
 * getters.
 */
package priralio.bean.sql;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * 
 * @Sql.java
 * <sql id="..."> 의 id 와 statement 를 가져온다.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class Sql {

    @XmlValue
    protected String statement;
    @XmlAttribute(name = "id", required = true)
    protected String id;

    public String getStatement() {
        return statement;
    }

    public String getId() {
        return id;
    }

}
