package priralio.common.jaxb.convert;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the priralio.common.jaxb.convert package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {


    public ObjectFactory() {
    }

    /**
     * Each method returns a new empty object with no fields set. List fields are then created by
     * their getters on first use.
     */
    public Convert createConvert() {
        return new Convert();
    }

    public Code createCode() {
        return new Code();
    }

    public Type createType() {
        return new Type();
    }

}
