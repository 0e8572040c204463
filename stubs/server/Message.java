/*
 * Replacement for the hospital server (stubs/server): not the real server, a small working stand-in
 * that answers the app's requests from the data file hospital.xml. One MobileMessage.
 */
package server;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** A request or push read from the wire, and the builder of the messages sent back. */
public final class Message {

    public final String source;
    public final String destination;
    public final String command;
    public final Element root;

    private Message(Element root) {
        this.root = root;
        this.source = first(root, "SourceModule");
        this.destination = first(root, "DestinationModule");
        this.command = first(root, "Command");
    }

    /** Parses one whole MobileMessage text. */
    public static Message parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setCoalescing(true);
        Document document = factory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.trim().getBytes(StandardCharsets.UTF_8)));
        return new Message(document.getDocumentElement());
    }

    private static String first(Element element, String tag) {
        NodeList nodes = element.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    /** The text of the first element of that name at any depth, or null. */
    public String text(String tag) {
        return first(this.root, tag);
    }

    /** The text of the first element of that name at any depth, or the fallback. */
    public String text(String tag, String fallback) {
        String text = first(this.root, tag);
        return text == null ? fallback : text;
    }

    /** The texts of every element of that name at any depth, in order. */
    public List<String> texts(String tag) {
        List<String> out = new ArrayList<>();
        for (Element e : elements(tag))
            out.add(e.getTextContent().trim());
        return out;
    }

    /** Every element of that name at any depth, in order. */
    public List<Element> elements(String tag) {
        List<Element> out = new ArrayList<>();
        NodeList nodes = this.root.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++)
            out.add((Element) nodes.item(i));
        return out;
    }

    /** The text of the first child element of that name below the given element, or null. */
    public static String text(Element element, String tag) {
        return first(element, tag);
    }

    /** The answer name of this request: {@code X_RQ} gives {@code X_RS}. */
    public String answer() {
        return this.command.endsWith("_RQ") ? this.command.substring(0, this.command.length() - 3) + "_RS"
                : this.command + "_RS";
    }

    /** The OK answer to this request with the given body content. */
    public String ok(String body) {
        return build(this.destination, this.source, answer(), "OK", null, body);
    }

    /** The KO answer to this request, with the reason in Desc. */
    public String ko(String desc) {
        return build(this.destination, this.source, answer(), "KO", desc, "");
    }

    /** The KO answer to this request, with the reason in Desc and a body. */
    public String ko(String desc, String body) {
        return build(this.destination, this.source, answer(), "KO", desc, body);
    }

    /**
     * One message line: SourceModule, DestinationModule and Command first (the app's dispatcher reads
     * them in that order), then Status, Desc and UTCTimestamp, then Body.
     */
    public static String build(String source, String destination, String command, String status, String desc,
                               String body) {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><MobileMessage>");
        out.append(Xml.tag("SourceModule", source)).append(Xml.tag("DestinationModule", destination))
                .append(Xml.tag("Command", command));
        if (status != null)
            out.append(Xml.tag("Status", status));
        if (desc != null)
            out.append(Xml.tag("Desc", desc));
        out.append(Xml.tag("UTCTimestamp", System.currentTimeMillis() / 1000));
        out.append("<Body>").append(body == null ? "" : body).append("</Body></MobileMessage>");
        return out.toString();
    }
}
