/*
 * Collects the category names that the desktop's XDG menu files include. getCurrentMenu walks the
 * folders from XUtils.getXDGMenuPath in order, parses the first main applications menu found plus
 * every .menu file of each folder's -merged folder, and passes each to read. read adds into the
 * shared sorted categories set, and getCategories returns that set as an array. The two fixed
 * arrays list the registered category names and are not used by the other members shown.
 */
package SolleNix.Custom.X;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The categories of the Desktop Menu specification and those the current menu includes.
 */
public class DesktopMenu {
    /** The registered main categories. */
    public static final String[] MAIN_CATEGORIES={
        "AudioVideo","Audio","Video","Development","Education","Game","Graphics","Network",
        "Office","Science","Settings","System","Utility"
    };
    /** The registered additional categories. */
    public static final String[] ADDITIONAL_CATEGORIES={
        "Building","Debugger","IDE","GUIDesigner","Profiling","RevisionControl","Translation",
        "Calendar","ContactManagement","Database","Dictionary","Chart","Email","Finance",
        "FlowChart","PDA","ProjectManagement","Presentation","Spreadsheet","WordProcessor",
        "2DGraphics","VectorGraphics","RasterGraphics","3DGraphics","Scanning","OCR",
        "Photography","Publishing","Viewer","TextTools","DesktopSettings","HardwareSettings",
        "Printing","PackageManager","Dialup","InstantMessaging","Chat","IRCClient","Feed",
        "FileTransfer","HamRadio","News","P2P","RemoteAccess","Telephony","TelephonyTools",
        "VideoConference","WebBrowser","WebDevelopment","Midi","Mixer","Sequencer","Tuner","TV",
        "AudioVideoEditing","Player","Recorder","DiscBurning","ActionGame","AdventureGame",
        "ArcadeGame","BoardGame","BlocksGame","CardGame","KidsGame","LogicGame","RolePlaying",
        "Shooter","Simulation","SportsGame","StrategyGame","Art","Construction","Music",
        "Languages","ArtificialIntelligence","Astronomy","Biology","Chemistry","ComputerScience",
        "DataVisualization","Economy","Electricity","Geography","Geology","Geoscience","History",
        "Humanities","ImageProcessing","Literature","Maps","Math","NumericalAnalysis",
        "MedicalSoftware","Physics","Robotics","Spirituality","Sports","ParallelComputing",
        "Amusement","Archiving","Compression","Electronics","Emulator","Engineering","FileTools",
        "FileManager","TerminalEmulator","Filesystem","Monitor","Security","Accessibility",
        "Calculator","Clock","TextEditor","Documentation","Adult","Core","KDE","GNOME","XFCE","GTK",
        "Qt","Motif","Java","ConsoleOnly"
    };

    /**
     * A sorted set, so a category named by several menu files is kept once, and getCategories
     * returns the names in natural String order; only read adds to it.
     */
    TreeSet<String> categories=new TreeSet<String>();

    /**
     * The menu of this desktop: the first ${XDG_MENU_PREFIX}applications.menu of the XDG menu
     * folders, and the .menu files of each folder's matching -merged folder (the default merge
     * folders), except those whose file name is in skip.
     */
    public static DesktopMenu getCurrentMenu(String[] skip) throws IOException, SAXException, ParserConfigurationException {
        DesktopMenu result=new DesktopMenu();
        // One builder is reused for every parse of the walk, so the entity resolver set on it
        // applies to each file.
        DocumentBuilder db=DocumentBuilderFactory.newInstance().newDocumentBuilder();
        // The DTD is not fetched
        db.setEntityResolver((publicid,systemid) -> new InputSource(new StringReader("")));
        // The prefix is put in front of both names, e.g. a prefix "gnome-" gives
        // gnome-applications.menu and the gnome-applications-merged folder.
        String base=XUtils.getEnv("XDG_MENU_PREFIX","")+"applications";
        // skip must not be null; names are matched exactly, file name only.
        List<String> skiplist=Arrays.asList(skip);
        String[] folders=XUtils.getXDGMenuPath();
        // Only the first main menu file in folder order is read, but the merged folders of every
        // folder are still read.
        boolean found=false;
        for(int i=0;i<folders.length;i++) {
            File menu=new File(folders[i],base+".menu");
            if(!found&&menu.isFile()) {
                result.read(db,menu);
                found=true;
            }
            // listFiles returns null for a missing folder or one that is not a directory, which
            // the next line skips.
            File[] merged=new File(folders[i],base+"-merged").listFiles();
            if(merged==null) continue;
            for(int j=0;j<merged.length;j++) {
                // The .menu test is case-sensitive, so a file named x.MENU is not read.
                if(merged[j].getName().endsWith(".menu")&&!skiplist.contains(merged[j].getName())) result.read(db,merged[j]);
            }
        }
        // With no menu files found the set stays empty and getCategories returns an empty array.
        return result;
    }

    /**
     * Adds the &lt;Category&gt; rules of a menu file that include entries, leaving out those
     * inside &lt;Exclude&gt; or &lt;Not&gt;.
     */
    void read(DocumentBuilder db,File menu) throws IOException, SAXException {
        // Finds Category elements at any depth, in document order.
        NodeList cats=db.parse(menu).getElementsByTagName("Category");
        for(int i=0;i<cats.getLength();i++) {
            boolean included=true;
            // Walks every ancestor up to the document, so an Exclude or Not at any level drops the
            // rule, e.g. Include/Not/Category is dropped while Include/Or/Category is kept.
            for(Node n=cats.item(i).getParentNode();n!=null;n=n.getParentNode()) {
                if(n.getNodeName().equals("Exclude")||n.getNodeName().equals("Not")) included=false;
            }
            // Surrounding whitespace is trimmed; an empty Category element adds an empty string.
            if(included) categories.add(cats.item(i).getTextContent().trim());
        }
    }

    /**
     * Every category the menu includes, sorted.
     */
    public String[] getCategories() {
        // The array is a copy, so changing it leaves the set unchanged.
        return categories.toArray(new String[categories.size()]);
    }
}
