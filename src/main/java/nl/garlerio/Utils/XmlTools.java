package nl.garlerio.Utils;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * 
 * <h1>XmlTools</h1><br>
 *
 * <p>
 *    This class provides utilities for use of XML.<br>
 *    It supports translations between XML strings, files,
 *    and objects (using annotations).<br>
 * </p>
 *
 ****************************************************************************************/
public class XmlTools
{
	/**
	 * Keyed by class name. These HashMaps are reached only from the two synchronized methods,
	 * which share the XmlTools.class lock. That lock also serializes use of the cached Marshaller
	 * and Unmarshaller objects.
	 */
	private final static HashMap<String, Marshaller> marshal_map = 
								new HashMap<String, Marshaller>();
	
	private final static HashMap<String, Unmarshaller> unmarshal_map =  
								new HashMap<String, Unmarshaller>();

	// ------------------------------------------------------------------------
	
	private static void validateObject(Object obj_in)
	{
		// Both directions need the object for its class, so null is rejected before any work.
		if(obj_in == null) throw new RuntimeException("Null pointer exception, object must have an instance");
	}
	
	// ------------------------------------------------------------------------
	
	private static  synchronized <T>void writeXmlFromObject(T obj_in, Writer w) 
			throws JAXBException
	{
		validateObject(obj_in);
		
		Object root_object = obj_in;

		// A class without @XmlRootElement is wrapped in a JAXBElement, so the document root is
		// named "object".
		if(obj_in.getClass().getAnnotation(XmlRootElement.class) == null) 
		{	
		       QName qName = new QName("object"); 
		       root_object = new JAXBElement(qName, obj_in.getClass(), obj_in);
		}
		
		Marshaller marshaller = getMarshallerForClass(obj_in);
		
	    // Set on every call, on the cached marshaller shared by all calls for this class.
	    marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
	    

	    marshaller.marshal(root_object, w);
	    
	}

	// ------------------------------------------------------------------------
	
	/**
	 * Create an XML stream reader which does not process DTDs or external entities.
	 */
	private static XMLStreamReader createXmlStreamReader(Reader r) 
			throws JAXBException
	{
		XMLInputFactory factory = XMLInputFactory.newFactory();
		
		// The parser does not process DOCTYPE declarations or fetch external entities.
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		
		try
		{
			return factory.createXMLStreamReader(r);
		}
		catch (XMLStreamException e)
		{
			// Wrapped so callers only see JAXBException.
			throw new JAXBException(e);
		}
	}

	// ------------------------------------------------------------------------
	
	private static synchronized <T>T readObjectFromXml(T obj_in, Reader r) 
			throws JAXBException
	{
		validateObject(obj_in);
		
		Unmarshaller unmarshaller =  getUnmarshallerForClass(obj_in);
		
		// With a declared type, JAXB reads the root element as that class whatever its name. The
		// JAXBElement is then unwrapped.
		if(obj_in.getClass().getAnnotation(XmlRootElement.class) == null)
		{
			 XMLStreamReader xml_reader = createXmlStreamReader(r);
			 
			 @SuppressWarnings("unchecked")
			 T return_object = (T)unmarshaller.unmarshal(xml_reader,obj_in.getClass()).getValue();
			 
			 return return_object;
		}
		else
		{
			@SuppressWarnings("unchecked")
		    T return_object = (T)unmarshaller.unmarshal(createXmlStreamReader(r));
			
	        return return_object;
		}
	}
	

	// ------------------------------------------------------------------------
	
	/**
	 * Get the cached XML marshaller if it exists.
	 * If it does not exist, create it, add it,
	 * then return it to caller.
	 * 
	 */
	private static <T>Marshaller getMarshallerForClass(T obj_in) 
			                                 throws JAXBException
	{
		// Classes with the same name from different class loaders share one cache entry.
		String class_name = obj_in.getClass().getName();
		
		if(marshal_map.containsKey(class_name))
		{
		
			return marshal_map.get(class_name);
		}
		else
		{
			// Creating a JAXBContext is costly, which is why one marshaller per class is kept.
			JAXBContext jaxbContext = JAXBContext.newInstance(obj_in.getClass());
			
		    Marshaller marshaller = jaxbContext.createMarshaller();
		    
		    marshal_map.put(class_name,  marshaller);
		    
		    return marshaller;
		}
		
	
	}
	// ------------------------------------------------------------------------
	
	/**
	 * Get the cached XML unmarshaller if it exists.
	 * If it does not exist, create it, add it,
	 * then return it to caller.
	 * 
	 */
	private static <T>Unmarshaller getUnmarshallerForClass(T obj_in) 
             throws JAXBException
    {
            String class_name = obj_in.getClass().getName();
            
            if(unmarshal_map.containsKey(class_name))
            {
                return unmarshal_map.get(class_name);
            }
            else
            {
                    JAXBContext jaxbContext = JAXBContext.newInstance(obj_in.getClass());

            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();

            unmarshal_map.put(class_name,  unmarshaller);

            return unmarshaller;
            }
    }
	// ------------------------------------------------------------------------
	public static <T> String getXmlFromObject(T obj_in) throws JAXBException
	{
		StringWriter sw = new StringWriter();
		
		writeXmlFromObject(obj_in, sw);
		
		return sw.toString();
	}
	
	
	// ------------------------------------------------------------------------
	
	/**
	 * 
	 * Save the object with object annotations as XML file. 
	 * 
	 * @param obj_in    The Object to be transformed into XML
	 * @param file_name The file name to place the XML into 
	 * @throws JAXBException
	 * @throws IOException
	 */
	public static <T> void saveXmlFileFromObject(T obj_in, String file_name)
                     throws JAXBException, IOException
	{
		// FileWriter uses the platform default charset.
		try (FileWriter fw = new FileWriter(file_name))
		{
			writeXmlFromObject(obj_in, fw);
		}
	}
	
	// ------------------------------------------------------------------------
	
	public static <T> T getObjectFromXml(T obj_in, String xml_in) 
			       throws JAXBException
	{
		StringReader sr = new StringReader(xml_in);
		
		return readObjectFromXml(obj_in, sr);
	}
	
	// ------------------------------------------------------------------------

	/**
	 * 
	 * Read an XML formatted file 
	 * 
	 * @param obj_in      The object matching the structure in the file.
	 * @param file_name   The name of the XML file to read.
	 * @return  Object    Filled as provided within the XML file. 
	 * @throws JAXBException
	 * @throws IOException
	 */
	public static <T> T getObjectFromXmlFile(T obj_in, String file_name)
			       throws JAXBException, IOException
	{
		// FileReader uses the platform default charset.
		try (FileReader fr = new FileReader(file_name))
		{
			return readObjectFromXml(obj_in, fr);
		}
	}

	// ------------------------------------------------------------------------
	// Compression tools
	// ------------------------------------------------------------------------
    
 
	public static <T>T getObjectFromXmlCompressedBase64(T obj_in, String data_in) 
			        throws JAXBException, IOException
	{
	    // Base64 decode first, then decompress, the reverse of how the data is produced.
	    final String uncompressed = 
	    		CompressionTools.getDecompressedString(Conversion.base64Decode(data_in));
		
	    return XmlTools.getObjectFromXml(obj_in, uncompressed);			
	}
}
