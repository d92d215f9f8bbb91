// Stand-in for the yoyozo support library, which no registry serves: written from its callers in this project.
package yoyozo.sql;

import java.io.File;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Reads an SQL map file (<sqlmap> of <sql id="...">statement</sql>) into a table of id to statement. */
public class SqlFileReader
{
	public static Hashtable<String, String> getSqlMapFromFile (String path) throws Exception
	{
		Hashtable<String, String> ht = new Hashtable<String, String>();
		NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path)).getElementsByTagName("sql");
		for (int i = 0; i < list.getLength(); i++)
		{
			Element e = (Element) list.item(i);
			ht.put(e.getAttribute("id"), e.getTextContent());
		}
		return ht;
	}
}
