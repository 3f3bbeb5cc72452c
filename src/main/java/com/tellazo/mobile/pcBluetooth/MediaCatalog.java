/*
 * Keeps an in-memory DOM catalogue of shared media files: a jmmBtDatabase root with one media
 * element per entry of TYPE_LABELS. addFile and removeFile change the children of the media
 * element chosen by the numeric type, and toXmlString serialises the whole tree as indented XML.
 * All three are synchronized on the instance, so an edit and a serialisation never interleave. A
 * type outside 0 to 3 is ignored.
 */
package com.tellazo.mobile.pcBluetooth;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An XML-based database for managing multimedia files.
 */
public class MediaCatalog {
    /** type labels */
    static final String[] TYPE_LABELS = {"image", "audio", "video", "others"};

    /** document */
    private Document document;

    /** type elements */
    private Element[] typeElements = new Element[TYPE_LABELS.length];

    /**
     * Constructor
     */
    public MediaCatalog() {
        buildDocument();
    }

    /**
     * Creates an empty database
     */
    private void buildDocument() {
        // If the parser cannot be created, the exception is printed and document stays null.
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
                    .newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory
                    .newDocumentBuilder();
            document = documentBuilder.newDocument();
            Element rootElement = document.createElement("jmmBtDatabase");
            document.appendChild(rootElement);
            for (int i = 0; i < TYPE_LABELS.length; i++) {
                Element typeElement = document.createElement("media");
                typeElement.setAttribute("type", String.valueOf(i));
                typeElement.setAttribute("label", TYPE_LABELS[i]);
                rootElement.appendChild(typeElement);
                typeElements[i] = typeElement;
            }
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Converts the database to a string.
     * @return a string object containing the database's content.
     */
    synchronized protected final String toXmlString() {
        // On a transformer error the exception is logged and the empty string is returned.
        String buffer = "";
        try {
            TransformerFactory transformerFactory = TransformerFactory
                    .newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StringWriter writer = new StringWriter();
            StreamResult streamResult = new StreamResult(writer);
            // For example, one file gives a media element such as type 1 with label audio, holding
            // a file element with label "song" and fileName "song.mp3".
            transformer.transform(new DOMSource(document), streamResult);
            buffer = writer.toString();
        } catch (TransformerConfigurationException ex) {
            java.util.logging.Logger.getLogger(MediaCatalog.class.getName()).log(
                    java.util.logging.Level.SEVERE, null, ex);
        } catch (TransformerException ex) {
            java.util.logging.Logger.getLogger(MediaCatalog.class.getName()).log(
                    java.util.logging.Level.SEVERE, null, ex);
        }
        return buffer;
    }

    /**
     * Adds a new multimedia file that is to be shared
     * @param p_fileName the file name
     * @param p_type the type of the file
     */
    synchronized protected final void addFile(String p_fileName, int p_type) {
        // An out-of-range type returns before anything is logged or changed.
        if (p_type < 0 || p_type >= typeElements.length) {
            return;
        }
        System.out.println("addData p_fileName=" + p_fileName + " p_type="
                + p_type);
        Element parentElement = typeElements[p_type];
        // The label drops only the last extension: "holiday.photo.jpg" gives "holiday.photo", and
        // "README" stays as it is. A null name throws here.
        int lastDotPosition = p_fileName.lastIndexOf('.');
        String label = p_fileName;
        if (lastDotPosition != -1) {
            label = p_fileName.substring(0, lastDotPosition);
        }
        // Existing names are not checked, so adding the same file twice creates two elements.
        Element fileElement = document.createElement("file");
        parentElement.appendChild(fileElement);
        fileElement.setAttribute("label", label);
        fileElement.setAttribute("fileName", p_fileName);
        // toXmlString is synchronized too, which is allowed here because the monitor is reentrant.
        System.out.println("addData Here's the xml:\n" + toXmlString());
    }

    /**
     * Removes a multimedia file from the shared file list
     * @param p_fileName the file name
     * @param p_type the type of the file
     */
    synchronized protected final void removeFile(String p_fileName, int p_type) {
        if (p_type < 0 || p_type >= typeElements.length) {
            return;
        }
        try {
            System.out.println("delData p_fileName=" + p_fileName + " p_type="
                    + p_type);
            Element parentElement = typeElements[p_type];
            // getElementsByTagName returns a live list of matching descendants. Breaking right
            // after the removal avoids reading the list after it has shrunk.
            NodeList nodeList = parentElement.getElementsByTagName("file");
            int len = nodeList.getLength();
            for (int i = 0; i < len; i++) {
                Element e = (Element) nodeList.item(i);
                String fileName = e.getAttribute("fileName");
                // Only the first element with that name is removed, so one call undoes one
                // addFile. A name that is not present leaves the tree unchanged.
                if (fileName.equals(p_fileName)) {
                    parentElement.removeChild(e);
                    break;
                }
            }
            System.out.println("delData Here's the xml:\n" + toXmlString());
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(MediaCatalog.class.getName()).log(
                    java.util.logging.Level.SEVERE, null, ex);
        }
    }
}
