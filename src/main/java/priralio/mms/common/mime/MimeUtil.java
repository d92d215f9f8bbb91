/*
 * Loads mime-type to extension pairs from an XML file, or from a bundled classpath copy, into an
 * in-memory map, then answers lookups by type. Call load before extension; the map persists across
 * calls, so a second load adds to and overwrites entries rather than replacing them. Failures are
 * reported through setErrMsg and a -1 result.
 */
package priralio.mms.common.mime;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import yoyozo.template.InnerMsg;
import yoyozo.util.Util;

/**
 * 
 * Mime.java 를 통해 mapping 한 결과 list 로 가져온다.
 *
 */
public class MimeUtil extends InnerMsg {
	/**
	 * Keyed by mime type as written in the XML, valued by extension; only load fills it.
	 */
	HashMap<String, String> mHtMime = new HashMap<String, String>();
	
	public String extension(String mime_type) {
		if (mime_type == null) return null;
		// The argument is lowercased before lookup, so "IMAGE/JPG" finds the entry stored under
		// "image/jpg".
		String r = mHtMime.get(mime_type.toLowerCase());
		if (r == null) return null;
		return r;
	}

	public String getMediaType(String mime_type) {
		if (mime_type == null) return null;
		String[] arrs = Util.explode(mime_type, "/");
		if (arrs.length < 2) return null;
		return arrs[0];
	}
	
	public int load(String file) {
		String thisXmlRepository = "/priralio/repository/mms/mime.xml";
		try (InputStream is = getClass().getResourceAsStream(thisXmlRepository)) {
			File thisXmlFile = new File(file);
			Mime mime = null;
	
			JAXBContext context = JAXBContext.newInstance(Mime.class);
			Unmarshaller um = context.createUnmarshaller();

			// 외부 엔티티를 읽지 않는 파서로 xml 을 읽는다.
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			XMLReader reader = spf.newSAXParser().getXMLReader();
			
			// A readable file path takes priority; the classpath resource is read only when the
			// file cannot be.
			if (thisXmlFile.canRead()) {
				mime = (Mime) um.unmarshal(new SAXSource(reader, new InputSource(thisXmlFile.toURI().toString())));
			} else if (is != null) {
				mime = (Mime) um.unmarshal(new SAXSource(reader, new InputSource(is)));
			}
			
			List<MimeMapping> list = mime.getMimeMapping();
			for(int i=0; i < list.size(); i++) {
				MimeMapping mm = list.get(i);
				// A later mapping with the same mime type replaces the earlier one, so the
				// returned count can exceed the number of map entries.
				mHtMime.put(mm.getMimeType(), mm.getExtension());
			}			
			return list.size();
		} catch (Exception e) {
			setErrMsg(e.getMessage());
			return -1;
		}
	}
	public static void main(String[] args) {
		MimeUtil mu = new MimeUtil();
		mu.load("D:/priralio/project/201012_mmsclient/uplus-agent2/conf/mms/mime.xml");
		Util.llog(mu.extension("image/jpg"));
		Util.llog(mu.getMediaType("image/jpeg"));
		
	}
}
