/*
 * Holds the sql elements of an sqlmap XML document bound through JAXB field access; getSql gives
 * the bound list.
 */
package priralio.bean.sql;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * @Sqlmap.java
 * sql-{module}-{dbname}.xml 의 sql 목록을 읽어오는 class
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sql"
})
@XmlRootElement(name = "sqlmap")
public class Sqlmap {

    @XmlElement(required = true)
    protected List<Sql> sql;

    public List<Sql> getSql() {
        // The list is created on first access, so callers never get null and additions go into the
        // object's own list.
        if (sql == null) {
            sql = new ArrayList<Sql>();
        }
        return this.sql;
    }

}
