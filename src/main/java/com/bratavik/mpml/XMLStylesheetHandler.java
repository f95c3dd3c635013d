/*
 * Parses an XML file with SAX inside the constructor and collects the href of each xml-stylesheet
 * processing instruction as a File resolved against the XML file's directory. Parsing finishes
 * before the constructor returns, so getFiles can be called straight away and sees every
 * stylesheet found.
 */
package com.bratavik.mpml;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLStylesheetHandler extends DefaultHandler {
	private File parentFile;
	private File[] files;
	private ArrayList<File> fileList = new ArrayList<File>();
	private boolean debug;
	
	public XMLStylesheetHandler(File xmlFile, boolean debug) 
	throws IOException, SAXException, ParserConfigurationException {
		// A null parent, for a bare file name, makes new File(null, href) stand for the href
		// alone.
		parentFile = xmlFile.getParentFile();
		this.debug = debug; 
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// do not resolve external entities or load external DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		SAXParser saxParser = factory.newSAXParser();
		// Parsing calls processingInstruction, which fills fileList, so debug and parentFile must
		// be set before this line.
		saxParser.parse(xmlFile, this);
	}

	public File[] getFiles(){
		if (files == null) {
			// The array is built on the first call and reused afterwards.
			files = fileList.toArray(new File[fileList.size()]);
		}
		return files;
	}
	
	public void processingInstruction(String target, String data) {
		if (target.equals("xml-stylesheet")) {
			int idx = data.indexOf("href=\"");
			if (idx >= 0) {
				idx += 6;
				// For data type="text/xsl" href="a.xsl", "href=\"" is found at 16, idx becomes 22
				// and the closing quote is at 27, giving "a.xsl"; with no closing quote, indexOf
				// returns -1 and substring throws.
				data = data.substring(idx, data.indexOf('\"', idx+1));
				File f = new File(parentFile, data);
				fileList.add(f);
				if (debug) {
					System.out.println("Included xsl file: " + f.getAbsolutePath());
				}
			}
		}
	}	
	
}
