package com.bratavik.xslt;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class XslTransformer {
	/**
	 * Keyed by stylesheet system id; entries stay until the object is discarded.
	 */
	protected HashMap<String, Templates> templateCache = new HashMap<String, Templates>();
	protected boolean useCache = true;
	protected boolean debug;

	public XslTransformer() {
	}

	/**
	 * Transforms an input XML file to an output XML file using a given stylesheet.
	 * @param inFilename - name of input XML file
	 * @param outFilename - name of output XML file - overwritten by the transform
	 * @param xslFilename - name of stylesheet file
	 */
	public void transform(String inFilename, String outFilename, String xslFilename) {
		// Failures are only printed, never rethrown. Arguments open left to right: a missing input
		// file stops before the output file is truncated, but a bad stylesheet fails after
		// truncation.
		try (FileInputStream in = new FileInputStream(inFilename);
			 FileOutputStream out = new FileOutputStream(outFilename)) {
			transform(new StreamSource(in),
				  new StreamResult(out),
				  new StreamSource(xslFilename));
		} catch (FileNotFoundException e) {
			System.out.println("File not found: " + e);
		} catch (TransformerException e) {
			System.out.println("Transform error: " + e);
		} catch (IOException e) {
			System.out.println("Error closing file: " + e);
		}
	}

	/**
	 * Each call gets a fresh Transformer from the shared Templates and passes the stylesheet the
	 * parameters now and version.
	 */
	public void transform(Source source, Result result, Source xsl) throws TransformerException {
		try {
			Templates template = getCachedTemplate(xsl);
			Transformer xformer = template.newTransformer();
			xformer.setParameter("now", new Date());
			xformer.setParameter("version", "1.01");
			// Timing covers only the transform, not stylesheet compilation.
			long start=System.currentTimeMillis();
			xformer.transform(source, result); 
			if (debug){
			    System.out.println("Transform time: " + (System.currentTimeMillis()-start) + "ms");
			}
		} catch (TransformerConfigurationException e) {
			if (debug) System.out.println("Error parsing xsl file: " + e.getMessage());
			if (debug && e.getLocationAsString() != null) System.out.println("Location: " + e.getLocationAsString());
			throw e;
		} catch (TransformerException e) {
			if (debug) System.out.println(e.getMessage());
			if (debug) System.out.println(e.getLocationAsString());
			throw e;
		} 
	}

	protected Templates getCachedTemplate(Source xsl) throws TransformerConfigurationException {
		String key = xsl.getSystemId();
		// A source with a null system id is compiled every call and never stored.
		Templates template = useCache ? templateCache.get(key) : null;
		if (template == null){
			TransformerFactory factory = TransformerFactory.newInstance();
			template = factory.newTemplates(xsl);
			if (key != null && useCache){
				if (debug) System.out.println("Caching: " + key);
				templateCache.put(key, template);
			}
		} else {
			if (debug) System.out.println("Using cached template: " + key);
		}
		return template;
	}
	public void setDebug(boolean debug) {
		this.debug = debug;
	}
	/**
	 * Sets whether or not to cache compiled stylesheets.  By default, this is true.
	 * Disable/enable the caching of compiled templates.  Disabling this feature
	 * might be desireable to conserve memory if only running the XSLT transform
	 * a small number of times (especially for a large stylesheet being run only
	 * once).
	 *    
	 * @param enable true to enable caching, false to disable
	 */
	public void enableCaching(boolean enable) {
		// Disabling does not clear stored templates; they are just bypassed until re-enabled.
		useCache = enable;
	}
	


	/**
	 * Expects input, output and stylesheet names in that order; caching is off since one run uses
	 * the stylesheet once.
	 */
	public static void main(String[] args) {
		XslTransformer xform = new XslTransformer();
		xform.setDebug(true);
		xform.enableCaching(false);
		xform.transform(args[0], args[1], args[2]);
	}
	
}
