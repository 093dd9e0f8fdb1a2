/*
 * Builds in memory a menu document whose root Menu is named Applications, adds one submenu per
 * category through addCategory, and writes it out with save. The constructor creates the root that
 * addCategory appends to. create makes the text elements that both the root and each submenu need.
 * save serialises the whole tree as indented UTF-8 with the menu DTD doctype.
 */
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

/**
 * A merged menu file (menus/applications-merged/&lt;name&gt;.menu) of the Desktop Menu
 * specification: one submenu of Applications per category, holding the entries of that category.
 */
public class MenuXML {
    /**
     * The document all methods share; its root holds the Applications name first, then the
     * submenus in call order.
     */
    Document doc;

    public MenuXML() throws ParserConfigurationException {
        doc=DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root=doc.createElement("Menu");
        root.appendChild(create("Name","Applications"));
        doc.appendChild(root);
    }

    Element create(String name,String text) {
        Element el=doc.createElement(name);
        el.appendChild(doc.createTextNode(text));
        return el;
    }

    /**
     * Adds the submenu &lt;Menu&gt;&lt;Name&gt;category&lt;/Name&gt;&lt;Include&gt;&lt;Category&gt;category... to
     * Applications; an empty name adds nothing.
     */
    public void addCategory(String category) {
        // Repeated categories are not checked, so the same name twice gives two equal submenus.
        if(category.length()==0) return;
        Element menu=doc.createElement("Menu");
        menu.appendChild(create("Name",category));
        Element include=doc.createElement("Include");
        include.appendChild(create("Category",category));
        menu.appendChild(include);
        doc.getDocumentElement().appendChild(menu);
    }

    public void save(File f) throws TransformerException {
        Transformer t=TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
        t.setOutputProperty(OutputKeys.INDENT,"yes");
        t.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC,"-//freedesktop//DTD Menu 1.0//EN");
        t.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM,"http://www.freedesktop.org/standards/menu-spec/menu-1.0.dtd");
        // A StreamResult on a File writes to that file, replacing its contents.
        t.transform(new DOMSource(doc),new StreamResult(f));
    }
}
