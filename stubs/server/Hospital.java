/*
 * Replacement for the hospital server (stubs/server): not the real server, a small working stand-in
 * that answers the app's requests from the data file hospital.xml. The server's state.
 */
package server;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The hospital's state: the data file read into a DOM. Handlers read and change its elements
 * (attributes hold the values); every handler runs while the server holds its lock, so no two change it
 * at once. Nothing is written back to the file.
 */
public final class Hospital {

    public final Document document;

    public Hospital(File file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setIgnoringComments(true);
        this.document = factory.newDocumentBuilder().parse(file);
    }

    /** Every element of that name, in document order. */
    public List<Element> all(String tag) {
        return children(this.document.getDocumentElement(), tag, true);
    }

    /** The first element of that name whose attribute has that value, or null. */
    public Element find(String tag, String attribute, String value) {
        if (value == null)
            return null;
        for (Element e : all(tag))
            if (value.equals(e.getAttribute(attribute)))
                return e;
        return null;
    }

    /** The section element of that name right below the root, made if the file has none. */
    public Element section(String tag) {
        for (Element e : children(this.document.getDocumentElement(), tag, false))
            return e;
        Element e = this.document.createElement(tag);
        this.document.getDocumentElement().appendChild(e);
        return e;
    }

    /** A new element of that name, appended to the parent, with the attributes given as name, value pairs. */
    public Element add(Element parent, String tag, String... attributes) {
        Element e = this.document.createElement(tag);
        for (int i = 0; i + 1 < attributes.length; i += 2)
            e.setAttribute(attributes[i], attributes[i + 1]);
        parent.appendChild(e);
        return e;
    }

    /** The value of a system option, or null. */
    public String option(String application, String name) {
        for (Element e : all("option"))
            if (name.equals(e.getAttribute("name")) && application.equals(e.getAttribute("app")))
                return e.getAttribute("value");
        return null;
    }

    /** The next free number for an id attribute of elements of that name. */
    public int nextId(String tag, String attribute) {
        int max = 0;
        for (Element e : all(tag)) {
            try {
                max = Math.max(max, Integer.parseInt(e.getAttribute(attribute)));
            } catch (NumberFormatException ignored) {
            }
        }
        return max + 1;
    }

    /** The child elements of that name: direct children only, or all descendants when deep. */
    public static List<Element> children(Element parent, String tag, boolean deep) {
        List<Element> out = new ArrayList<>();
        if (deep) {
            NodeList nodes = parent.getElementsByTagName(tag);
            for (int i = 0; i < nodes.getLength(); i++)
                out.add((Element) nodes.item(i));
            return out;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && tag.equals(n.getNodeName()))
                out.add((Element) n);
        return out;
    }
}
