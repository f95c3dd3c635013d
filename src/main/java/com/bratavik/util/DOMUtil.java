package com.bratavik.util;

import java.io.PrintStream;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class DOMUtil {
	/**
	 * Prints a document to standard output as xml text.
	 */
	public static void printDOM(Document doc) throws TransformerException {
		printDOM(doc, System.out);
	}

	/**
	 * Writes a document to a stream as xml text.
	 */
	public static void printDOM(Document doc, PrintStream out) throws TransformerException {
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
	}
}
