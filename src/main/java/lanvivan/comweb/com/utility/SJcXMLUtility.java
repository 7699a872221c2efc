package lanvivan.comweb.com.utility;

import java.io.InputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

public class SJcXMLUtility {

	/**
	 * Reads an XML document into an instance of the given JAXB class.
	 */
	public static Object xml2Java(InputStream in, Class<?> clazz) throws JAXBException {
		return JAXBContext.newInstance(clazz).createUnmarshaller().unmarshal(in);
	}
}
