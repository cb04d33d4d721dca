// Stands in for the outside XML document component: an XML text held as a tree with a cursor
// moved by setXPath. Parsing is handed on to the JDK's XML parser (javax.xml.parsers).
package LordaLin;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XmlElement {
	private Document document;
	private Node current;
	private String xpath = "/";
	private boolean resolveXPathOnSet = true;

	/** Takes a "Name=value" setting. ResolveXPathOnSet=false makes setXPath leave finding the element until it is read. */
	public void config(String setting) {
		String[] pair = StringUtil.split(setting, false, "=");
		if (pair.length == 2 && StringUtil.equalsIgnoreCase(pair[0].trim(), "ResolveXPathOnSet"))
			resolveXPathOnSet = Boolean.parseBoolean(pair[1].trim());
	}

	public void load(String text) throws ConnectorException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(text)));
		} catch (Exception e) {
			throw new ConnectorException("XmlElement", "Invalid XML: " + ExceptionUtil.getMessage(e), e);
		}
		setXPath("/");
	}

	/** "/" is the document and each "[i]" step moves to the i-th child element (1-based), so "/[1]" is the root element. */
	public void setXPath(String path) throws ConnectorException {
		xpath = path;
		current = null;
		if (resolveXPathOnSet)
			node();
	}

	public String getXPath() {
		return xpath;
	}

	public String getElementName() throws ConnectorException {
		Node node = node();
		return node == document ? "" : node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
	}

	public String getPrefix() throws ConnectorException {
		return prefixOf(node());
	}

	public int getChildCount() throws ConnectorException {
		return children(node()).size();
	}

	/** @return the element's own text, trimmed; the text of its children is not included */
	public String getValue() throws ConnectorException {
		StringBuilder text = new StringBuilder();
		for (Node child = node().getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
				text.append(child.getNodeValue());
		}
		return text.toString().trim();
	}

	public int getAttributeCount() throws ConnectorException {
		return node().getAttributes() == null ? 0 : node().getAttributes().getLength();
	}

	public String getAttributeName(int index) throws ConnectorException {
		Attr attr = attribute(index);
		return attr.getLocalName() != null ? attr.getLocalName() : attr.getName();
	}

	public String getAttributePrefix(int index) throws ConnectorException {
		return prefixOf(attribute(index));
	}

	public String getAttributeValue(int index) throws ConnectorException {
		return attribute(index).getValue();
	}

	private Attr attribute(int index) throws ConnectorException {
		return (Attr) node().getAttributes().item(index);
	}

	private Node node() throws ConnectorException {
		if (current == null) {
			Node node = document;
			for (String step : StringUtil.tokenize(xpath, "/")) {
				int index = step.startsWith("[") && step.endsWith("]") ? StringUtil.toInt(step.substring(1, step.length() - 1), 0) : 0;
				List<Element> children = children(node);
				if (index < 1 || index > children.size())
					throw new ConnectorException("XmlElement", "No element at " + xpath);
				node = children.get(index - 1);
			}
			current = node;
		}
		return current;
	}

	private static List<Element> children(Node node) {
		List<Element> elements = new ArrayList<Element>();
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element)
				elements.add((Element) child);
		}
		return elements;
	}

	private static String prefixOf(Node node) {
		return node.getPrefix() == null ? "" : node.getPrefix();
	}
}
