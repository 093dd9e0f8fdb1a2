package SolleNix.Custom.X;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A shared-mime-info package (mime/packages/&lt;name&gt;.xml) as update-mime-database reads it.
 * Adding a rule the type already has adds nothing.
 */
public class MimeTypeSourceXML {
    public static final String NAMESPACE="http://www.freedesktop.org/standards/shared-mime-info";
    Document doc;

    public MimeTypeSourceXML() throws ParserConfigurationException {
        DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        doc=dbf.newDocumentBuilder().newDocument();
        doc.appendChild(doc.createElementNS(NAMESPACE,"mime-info"));
    }

    /**
     * The &lt;mime-type&gt; element of the type, made on the first call.
     */
    public Element getMimeTypeElement(String type) {
        NodeList types=doc.getDocumentElement().getChildNodes();
        for(int i=0;i<types.getLength();i++) {
            Element el=(Element)types.item(i);
            if(el.getAttribute("type").equals(type)) return el;
        }
        Element el=doc.createElementNS(NAMESPACE,"mime-type");
        el.setAttribute("type",type);
        doc.getDocumentElement().appendChild(el);
        return el;
    }

    /**
     * Appends child to parent unless parent has an equal child already; returns child.
     */
    Element add(Element parent,Element child) {
        NodeList children=parent.getChildNodes();
        for(int i=0;i<children.getLength();i++) {
            if(children.item(i).isEqualNode(child)) return child;
        }
        parent.appendChild(child);
        return child;
    }

    Element create(String name,String attribute,String value) {
        Element el=doc.createElementNS(NAMESPACE,name);
        el.setAttribute(attribute,value);
        return el;
    }

    /**
     * Adds &lt;glob pattern="..."/&gt;, such as "*.foo".
     */
    public void addMimeTypeGlobRule(Element mimetype,String pattern) {
        add(mimetype,create("glob","pattern",pattern));
    }

    /**
     * Adds a &lt;magic&gt; of the priority with one &lt;match&gt;; the mask is left out when empty.
     */
    public void addMimeTypeMagicRule(Element mimetype,int priority,String type,String offset,String value,String mask) {
        Element magic=create("magic","priority",Integer.toString(priority));
        Element match=create("match","type",type);
        match.setAttribute("offset",offset);
        match.setAttribute("value",value);
        if(mask!=null&&mask.length()>0) match.setAttribute("mask",mask);
        magic.appendChild(match);
        add(mimetype,magic);
    }

    public void addMimeTypeAlias(Element mimetype,String alias) {
        add(mimetype,create("alias","type",alias));
    }

    public void addMimeTypeSubClassOf(Element mimetype,String type) {
        add(mimetype,create("sub-class-of","type",type));
    }

    /**
     * Adds a &lt;comment&gt;, with xml:lang when lang is not empty.
     */
    public void addMimeTypeComment(Element mimetype,String lang,String text) {
        Element comment=doc.createElementNS(NAMESPACE,"comment");
        if(lang!=null&&lang.length()>0) comment.setAttributeNS("http://www.w3.org/XML/1998/namespace","xml:lang",lang);
        comment.appendChild(doc.createTextNode(text));
        add(mimetype,comment);
    }

    /**
     * Adds &lt;root-XML namespaceURI="..." localName="..."/&gt; for XML documents of that root.
     */
    public void addMimeTypeXMLRule(Element mimetype,String namespace,String localname) {
        Element root=create("root-XML","namespaceURI",namespace);
        root.setAttribute("localName",localname);
        add(mimetype,root);
    }

    public void save(File f) throws TransformerException {
        Transformer t=TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
        t.setOutputProperty(OutputKeys.INDENT,"yes");
        t.transform(new DOMSource(doc),new StreamResult(f));
    }
}
