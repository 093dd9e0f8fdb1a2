/*
 * Creates desktop integration items for the host system: Windows shortcuts, file associations and
 * startup entries through native WinUtils calls; macOS .app bundles with an Info.plist, PkgInfo,
 * launcher and icon; and XDG .desktop files elsewhere. The constructor detects the system and
 * fills the folder arrays and the xdg flag. getStartPosition, getAutostartPosition,
 * desktopSupported, getOpenCommand and the create methods all read that state. createLink,
 * createAssociation and createStartup switch on os, and the macOS branches build bundles through
 * createBundle, which either reuses an existing plist or builds a fresh one with createBaseBundle
 * before writing it out.
 */
package SolleNix.GlassWorks.shared;

import SolleNix.Custom.SolleNixUtils;
import SolleNix.Custom.X.DesktopEntry;
import SolleNix.Custom.X.DesktopMimeData;
import SolleNix.Custom.X.XUtils;
import SolleNix.Custom.win.WinUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DesktopIntegration { 
  /**
   * The system constants are distinct bits so they can be tested with &, but os holds at most one
   * of them. The switch statements below compare os exactly, so an unrecognised system (os 0)
   * falls to their default branch.
   */
  public static final int WINDOWS = 0x1;
  public static final int MACOS = 0x2;
  public static final int ALLUNIX = 0x4;
  public static final int SOLARIS = 0x8;
  public static final int LINUX = 0x10;
  public static final int FREEBSD = 0x20;
  /**
   * Stays null when the XDG MIME data cannot be loaded; getOpenCommand's catch then turns the
   * failure into an empty command.
   */
  DesktopMimeData xdmd;
  /**
   * Each folder array puts system folders first and the user folder in the slot that
   * getStartPosition or getAutostartPosition returns for user == true.
   */
  public String[] autostartfolders;
  public String[] menufolders;
  public String[] desktopfolders;
  public int os;
  /**
   * Holds ALLUNIX only when the system is not macOS and the file system has exactly one root, "/";
   * otherwise 0.
   */
  public int unix;
  /**
   * Set only by getSystemMenuFolders when at least one XDG applications folder exists, so it
   * depends on the constructor calling that method.
   */
  public boolean xdg;
  public boolean menuok;
  public boolean desktopok;
  GWShared gws;
  
  DesktopIntegration(GWShared gws) {
    this.gws = gws;
    {
      // The checks run in sequence and a later match overwrites an earlier one. For example,
      // "FreeBSD" lowercases to "freebsd", which contains both "free" and "bsd", so os becomes
      // FREEBSD. A name matching none of the checks leaves os at 0.
      String s = System.getProperty("os.name").toLowerCase();
      if(s.startsWith("windows")) { os = WINDOWS; }
      if(s.startsWith("mac os x")) { os = MACOS; }
      if(s.startsWith("solaris") || s.startsWith("sunos")) { os = SOLARIS; }
      if(s.startsWith("linux")) { os = LINUX; }
      if(s.contains("free") && s.contains("bsd")) { os = FREEBSD; }
    }
    if((os & MACOS) == 0) {
      // On Windows the roots are drive letters such as "C:\", so unix stays 0.
      File[] f = File.listRoots();
      unix = (f != null && f.length == 1 && f[0].toString().equals("/")) ? ALLUNIX : 0;
      }
    try { xdmd = DesktopMimeData.getXDGDesktopMimeData(); } catch(Throwable e) { }
    if((os & WINDOWS) != 0) {
      // The native library is extracted to a temporary file and loaded before any WinUtils call
      // below. The file is handed to both File.deleteOnExit and WinUtils.deleteOnExit. Any failure
      // here is ignored.
      try {
        File winutils = gws.extractTempFile("WinUtils.dll", false);
        System.load(winutils.getPath());
        winutils.deleteOnExit();
        WinUtils.deleteOnExit(winutils);
      } catch(Throwable e) { }
      }
    // getSystemMenuFolders has to run here because it sets xdg, which getStartPosition,
    // getAutostartPosition and desktopSupported read later.
    menufolders = getSystemMenuFolders();
    desktopfolders = getSystemDesktopFolders();
    autostartfolders = getAutostartFolders();
    menuok = true;
    desktopok = true;
  }
  
  /**
   * Rotates the XDG autostart list so that its first entry moves to the end: [a, b, c] becomes [b,
   * c, a]. Unlike menu folders, entries are not checked for existence. Returns null for a null or
   * empty list or on any throwable.
   */
  String[] getAutostartFolders() {
    try {
      String[] result;
      String[] dpath = XUtils.getXDGAutostartPath();
      if(dpath == null || dpath.length == 0) {
        result = null;
        } else {
        result = new String[dpath.length];
        for(int i = 0; i < dpath.length - 1; i++) {
          result[i] = dpath[i + 1];
          }
        result[result.length - 1] = dpath[0];
        }
      return result;
      } catch(Throwable e) {
      return null;
      }
   }
  
  /**
   * On Windows, returns the two native Start-menu paths swapped, so fpath[0] lands at index 1,
   * which getStartPosition(true) picks. If the native call throws, the XDG lookup runs instead.
   */
  String[] getSystemMenuFolders() {
    String[] result;
    if((os & WINDOWS) != 0) {
      try {
        String[] fpath = new String[2];
        String[] reverse = new String[2];
        WinUtils.getStartMenuProgramsPath(fpath);
        reverse[0] = fpath[1];
        reverse[1] = fpath[0];
        return reverse;
        } catch(Throwable e) { }
      }
    // From the XDG list, entries after the first are kept only if they exist, and the first entry
    // is always appended last. For example, with [a, b, c] where only c exists, the result is [c,
    // a] and getStartPosition(true) returns 1, meaning a. xdg becomes true if any kept entry
    // exists or a exists.
    try {
      String[] dpath = XUtils.getXDGApplicationsPath();
      if(dpath == null || dpath.length == 0) {
        result = null;
        } else {
        ArrayList<String> al = new ArrayList<String>();
        for(int i = 0; i < dpath.length - 1; i++) {
          if(new File(dpath[i + 1]).exists()) {
            al.add(dpath[i + 1]);
            xdg = true;
            }
          }
        al.add(dpath[0]);
        if(!xdg && new File(dpath[0]).exists()) { xdg = true; }
        result = al.toArray(new String[al.size()]);
        }
      return result;
      } catch(Throwable e) {
      return null;
      }
    }
  
  /**
   * Desktop folders come only from the native Windows call, swapped the same way as the menu
   * folders. Every other system, and any native failure, yields null.
   */
  String[] getSystemDesktopFolders() {
    String[] result;
    if((os & WINDOWS) != 0) {
      try {
        String[] fpath = new String[2];
        String[] reverse = new String[2];
        WinUtils.getDesktopPath(fpath);
        reverse[0] = fpath[1];
        reverse[1] = fpath[0];
        return reverse;
        } catch(Throwable e) {
        return null;
        }
      }
    return null;
    }
  
  /**
   * With user == false the result is always 0, the first (system) folder. With user == true it is
   * 1 on Windows, the last index (the first XDG entry) when xdg is set, and 1 otherwise.
   */
  int getStartPosition(boolean user) {
    int result = 0;
    if(user) {
      if((os & WINDOWS) != 0) {
        result = 1;
        } else if(xdg) {
        result = menufolders.length - 1;
        } else {
        result = 1;
        }
      }
    return result;
    }

  /**
   * Uses the same rule as getStartPosition, applied to autostartfolders. With xdg set, the last
   * index holds the rotated first XDG autostart path.
   */
  int getAutostartPosition(boolean user) {
    int result = 0;
    if(user) {
      if((os & WINDOWS) != 0) {
        result = 1;
        } else if(xdg) {
        result = autostartfolders.length - 1;
        } else {
        result = 1;
        }
      }
    return result;
    }
  
  public boolean desktopSupported() {
    return xdg || (os & WINDOWS) != 0 || (os & MACOS) != 0;
    }
    
  /**
   * On Windows, looks up the "open" association for the extension, dot included: "a.txt" gives
   * ".txt". A name without a dot makes substring(-1) throw, so the result is "". On XDG systems it
   * returns the path of the first matching desktop entry. A missing or empty match, a non-XDG
   * system or any failure yields "".
   */
  String getOpenCommand(File f) {
    try {
      if((os & WINDOWS) != 0) {
        String name = f.getName();
        return WinUtils.getFileAssociation(name.substring(name.lastIndexOf(".")), "open");
        } else if(!xdg) { return ""; }
      DesktopEntry[] d = xdmd.getDesktopEntriesForFile(f.getName());
      if(d == null) { return ""; }
      return d[0].getLocation().getPath();
      } catch(Throwable e) {
      return "";
      }
    }
    
  /**
   * Builds an element with a single text child; the plist is assembled from key/string pairs made
   * this way.
   */
  Element createElement(Document doc, String name, String content) {
    Element result = doc.createElement(name);
    result.appendChild(doc.createTextNode(content));
    return result;
    }
    
  /**
   * n must be an Element. getElementsByTagName searches all descendants in document order, so a
   * key inside a nested dict can also match. The first "key" whose text child equals the given key
   * is returned.
   */
  Element findElement(Node n, String key) {
    if(n == null) { return null; }
    NodeList key_list = ((Element)n).getElementsByTagName("key");
    for(int i = 0; i < key_list.getLength(); i++) {
      NodeList astr = key_list.item(i).getChildNodes();
      for(int j = 0; j < astr.getLength(); j++) {
        if(astr.item(j) instanceof Text && key.equals(((Text)astr.item(j)).getData())) {
          return (Element)key_list.item(i);
          }
        }
      }
    return null;
    }
    
  /**
   * A plist value is the next element sibling after its key, so this skips whitespace text nodes
   * and returns the first text child of that element. Returns null for a null key or a value
   * without text.
   */
  String findValue(Element e) {
    if(e != null) {
      Node value_obj = nextElement(e.getNextSibling());
      NodeList astr = value_obj.getChildNodes();
      for(int j = 0; j < astr.getLength(); j++) {
        if(astr.item(j) instanceof Text) { return ((Text)astr.item(j)).getData(); }
        }
      }
    return null;
    }
    
  /**
   * n itself or its first following sibling that is an element, so the value after a key; null
   * when there is none.
   */
  Node nextElement(Node n) {
    while(n != null && !(n instanceof Element)) { n = n.getNextSibling(); }
    return n;
    }
    
  Document createBaseBundle(DocumentBuilder db, File program, File icon, String name, String parameters, File bundle) throws IOException {
    // The version comes from the "data" attribute of the first "version" element in gwscript and
    // fills both version keys.
    String version = ((Element)gws.gwscript.getElementsByTagName("version").item(0)).getAttribute("data");
    //Creating Info.plist...
    DOMImplementation di = db.getDOMImplementation();
    // The doctype is stored on the document so that createBundle can write its public and system
    // ids back out when serialising.
    Document doc = di.createDocument(null, "plist", di.createDocumentType("plist", "-//Apple Computer//DTD PLIST 1.0//EN", "http://www.apple.com/DTDs/PropertyList-1.0.dtd"));
    Element rel = doc.getDocumentElement();
    rel.setAttribute("version", "1.0");
    Node root = doc.createElement("dict");
    rel.appendChild(root);
    root.appendChild(createElement(doc, "key", "CFBundleExecutable"));
    root.appendChild(createElement(doc, "string", name));
    // CFBundleIconFile is added only if the icon file exists at build time.
    if(icon.exists()) {
      root.appendChild(createElement(doc, "key", "CFBundleIconFile"));
      root.appendChild(createElement(doc, "string", icon.getName()));
      }
    root.appendChild(createElement(doc, "key", "CFBundleName"));
    root.appendChild(createElement(doc, "string", name));
    root.appendChild(createElement(doc, "key", "CFBundlePackageType"));
    root.appendChild(createElement(doc, "string", "APPL"));
    root.appendChild(createElement(doc, "key", "CFBundleSignature"));
    // The "????" signature matches the "APPL????" that createBundle writes into PkgInfo.
    root.appendChild(createElement(doc, "string", "????"));
    root.appendChild(createElement(doc, "key", "CFBundleVersion"));
    root.appendChild(createElement(doc, "string", version));
    root.appendChild(createElement(doc, "key", "CFBundleShortVersionString"));
    root.appendChild(createElement(doc, "string", version));
    // Only .jar programs get the nested Java dict with the JVM version, main class, class path
    // and, when non-empty, Arguments. createBundle later compares that Arguments value to decide
    // whether to reuse the plist.
    if(program.getName().toLowerCase().endsWith(".jar")) {
      root.appendChild(createElement(doc, "key", "Java"));
      Node jroot = doc.createElement("dict");
      root.appendChild(jroot);
      jroot.appendChild(createElement(doc, "key", "JVMVersion"));
      jroot.appendChild(createElement(doc, "string", "1.5+"));
      String main_class;
      // The main class is read from the jar manifest when the jar exists; otherwise the embedded
      // class loader name is written.
      if(program.exists()) {
        try(JarFile jar = new JarFile(program)) {
          main_class = jar.getManifest().getMainAttributes().getValue(Attributes.Name.MAIN_CLASS);
          }
        } else {
        main_class = "SolleNix.Custom.EmbeddedClassLoader";
        }
      jroot.appendChild(createElement(doc, "key", "MainClass"));
      jroot.appendChild(createElement(doc, "string", main_class));
      jroot.appendChild(createElement(doc, "key", "ClassPath"));
      Node jcls = doc.createElement("array");
      jroot.appendChild(jcls);
      //Do not use File.separator on the following
      jcls.appendChild(createElement(doc, "string", "$APP_PACKAGE/" + SolleNixUtils.getRelativePath(bundle, program)));
      if(parameters != null && parameters.length() > 0) {
        jroot.appendChild(createElement(doc, "key", "Arguments"));
        jroot.appendChild(createElement(doc, "string", parameters));
        }
      }
    return doc;
    }
    
  /**
   * Builds or updates an .app bundle under bundle/Contents and returns the bundle directory
   * actually used. Plist errors are swallowed, and the PkgInfo, launcher, icon and registration
   * steps still run.
   */
  File createBundle(File bundle, File program, String name, String parameters, String icon_name, String gname, String t_cft_name, String[] t_ext, String[] t_mt, String t_role) {
    File cont = new File(bundle, "Contents");
    cont.mkdirs();
    File plist = new File(cont, "Info.plist");
    File icon = new File(icon_name);
    String em_name = name;
    try {
      DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
      // Resolves every external entity to an empty stream, so parsing an existing plist never
      // loads the Apple DTD from its system id.
      db.setEntityResolver(new EntityResolver() {
        public InputSource resolveEntity(String pub_id, String sys_id) throws SAXException, IOException {
          return new InputSource(new ByteArrayInputStream(new byte[0]));
          }
        });
      Document doc;
      Node root;
      // An existing plist is parsed and extended only when document types are being added.
      // Otherwise it is rebuilt from scratch, discarding earlier document types.
      if(plist.exists() && (t_ext != null || t_mt != null)) {
        doc = db.parse(plist);
        root = doc.getElementsByTagName("dict").item(0);
        //if this bundle needs to be distinct
        if(program.getName().toLowerCase().endsWith(".jar")) {
          Element params_key = findElement(root, "Java");
          String old_parameters = "";
          if(params_key != null) {
            // The Java dict is the element that follows its key
            Node params_dict = nextElement(params_key.getNextSibling());
            String temp = findValue(findElement(params_dict, "Arguments"));
            if(temp != null) {
              old_parameters = temp;
              }
            }
          // When a jar's stored Arguments differ from the new parameters, a separate hidden bundle
          // is made beside the original. For example, program "tool.jar" with name "Editor" gives
          // ".tool_Editor.app", with executable "tool_Editor". Its fresh plist is built from
          // createBaseBundle.
          if(!parameters.equals(old_parameters)) {
            String sname = program.getName();
            if(sname.indexOf(".") != -1) { sname = sname.substring(0, sname.indexOf(".")); }
            em_name = name = sname + "_" + name;
            bundle = new File(bundle.getParentFile(), "." + name + ".app");
            cont = new File(bundle, "Contents");
            cont.mkdirs();
            plist = new File(cont, "Info.plist");
            doc = createBaseBundle(db, program, icon, name, parameters, bundle);
            root = doc.getElementsByTagName("dict").item(0);
            } else {
            // When the plist is kept, the launcher name is taken from its CFBundleExecutable, so
            // the MacOS file matches what the plist names.
            Element name_key = findElement(root, "CFBundleExecutable");
            String temp = findValue(name_key);
            if(temp != null) {
              em_name = temp;
              }
            }
          }
        } else {
        doc = createBaseBundle(db, program, icon, name, parameters, bundle);
        root = doc.getElementsByTagName("dict").item(0);
        }
      // Adds one document-type dict for the extensions and/or MIME types, with the icon name, type
      // name and role. Empty arrays count as absent.
      if(t_ext != null && t_ext.length > 0 || t_mt != null && t_mt.length > 0) {
        // A reused plist keeps its one document types array, which gets this type too
        Element cft_key = findElement(root, "CFBundleDocumentTypes");
        Node cft_arr = cft_key == null ? null : nextElement(cft_key.getNextSibling());
        if(cft_arr == null) {
          root.appendChild(createElement(doc, "key", "CFBundleDocumentTypes"));
          cft_arr = doc.createElement("array");
          root.appendChild(cft_arr);
          }
        Node cft_dict = doc.createElement("dict");
        cft_arr.appendChild(cft_dict);
        if(t_ext != null && t_ext.length > 0) {
          cft_dict.appendChild(createElement(doc, "key", "CFBundleTypeExtensions"));
          Node extar = doc.createElement("array");
          cft_dict.appendChild(extar);
          for(int i = 0; i < t_ext.length; i++) {
            extar.appendChild(createElement(doc, "string", t_ext[i]));
            }
          }
        if(t_mt != null && t_mt.length > 0) {
          cft_dict.appendChild(createElement(doc, "key", "CFBundleTypeMIMETypes"));
          Node mtar = doc.createElement("array");
          cft_dict.appendChild(mtar);
          for(int i = 0; i < t_mt.length; i++) {
            mtar.appendChild(createElement(doc, "string", t_mt[i]));
            }
          }
        cft_dict.appendChild(createElement(doc, "key", "CFBundleTypeIconFile"));
        cft_dict.appendChild(createElement(doc, "string", icon.getName()));
        cft_dict.appendChild(createElement(doc, "key", "CFBundleTypeName"));
        cft_dict.appendChild(createElement(doc, "string", t_cft_name));
        cft_dict.appendChild(createElement(doc, "key", "CFBundleTypeRole"));
        cft_dict.appendChild(createElement(doc, "string", t_role));
        }
      DOMSource input = new DOMSource(doc); //output Document
      StreamResult output = new StreamResult(new FileOutputStream(plist));
      Transformer tf = TransformerFactory.newInstance().newTransformer();
      DocumentType dt = doc.getDoctype();
      // Without doctype-public and doctype-system the Transformer would write no DOCTYPE, so they
      // are copied from the document along with indenting.
      if(dt != null) {
        Properties prop = new Properties();
        prop.setProperty("doctype-public", dt.getPublicId());
        prop.setProperty("doctype-system", dt.getSystemId());
        prop.setProperty("indent", "yes");
        tf.setOutputProperties(prop);
        } else {
        tf.setOutputProperties(null);
        }
      tf.transform(input, output);
      output.getOutputStream().close();
      } catch(Exception e) { }
    // PkgInfo is written only once, as the 8 characters of package type and signature in MacRoman,
    // matching the plist keys.
    File pkginfo = new File(cont, "PkgInfo");
    if(!pkginfo.exists()) {
      PrintWriter out = null;
      try {
        out = new PrintWriter(pkginfo, "MacRoman");
        out.write("APPL????");
        out.close();
        out = null;
        } catch(IOException e) {
        } finally {
        try { out.close(); } catch(Exception e) { }
        }
      }
    try {
      File executables = new File(cont, "MacOS");
      executables.mkdir();
      // The launcher in Contents/MacOS is replaced only if the old one can be deleted. Jar
      // programs get a copy of the Java application stub, and other programs get a symlink to the
      // program.
      File start = new File(executables, em_name);
      if(!start.exists() || start.delete()) {
        if(program.getName().toLowerCase().endsWith(".jar")) {
          gws.executeCommand(new String[] { "cp", "-p", "/System/Library/Frameworks/JavaVM.framework/Resources/MacOS/JavaApplicationStub", start.getPath() });
          } else {
          gws.executeCommand(new String[] { "ln", "-s", program.getPath(), start.getPath() });
          }
        }
      // The icon is copied into Resources under its own file name, which is the name the plist's
      // icon keys use.
      if(icon.exists()) {
        File resources = new File(cont, "Resources");
        resources.mkdir();
        File ficon = new File(resources, icon.getName());
        if(!ficon.exists() || ficon.delete()) {
          gws.executeCommand(new String[] { "cp", "-p", icon.getPath(), ficon.getPath() });
          }
        }
      } catch(Exception e) { }
    // LaunchServices is asked to register the bundle only when document types were added, so the
    // new associations become known.
    if(t_ext != null && t_ext.length > 0 || t_mt != null && t_mt.length > 0) {
      try { gws.executeCommand(new String[] { "/System/Library/Frameworks/ApplicationServices.framework/Versions/A/Frameworks/LaunchServices.framework/Versions/Current/Support/lsregister", bundle.getPath() }); } catch(Exception e) { }
      }
    return bundle;
    }
    
  /**
   * Creates a launcher for f and returns the created file, or null when the system has no
   * supported path. On Windows it writes folder/filename.lnk, on macOS a symlink or bundle beside
   * the installation directory, and on XDG systems folder/basename.desktop. An existing file at
   * the target is deleted first.
   */
  public File createLink(File f, String name, String parameters, String filename, String icon_canonic_name, String gname, String defint, String alt_name, String cmd, String folder, String basename) throws IOException {
    switch(os) {
      case WINDOWS: {
        File lnk = new File(folder, filename + ".lnk");
        lnk.getParentFile().mkdirs();
        if(lnk.exists()) { lnk.delete(); }
        String lnk_path = lnk.getPath();
        String lnk_cmd;
        String lnk_prm = parameters;
        if(cmd != null && cmd.length() > 0) {
          lnk_cmd = cmd;
          } else {
          lnk_cmd = getOpenCommand(f);
          }
        // An empty command or "<link>" makes the shortcut point straight at f.
        if(lnk_cmd == null || lnk_cmd.length() == 0 || lnk_cmd.equals("<link>")) {
          lnk_cmd = f.getPath();
          } else {
          // After argument substitution, the line is split at the first space outside double
          // quotes. For example, "\"C:\\Prog Files\\a.exe\" \"x\" -v" gives command "\"C:\\Prog
          // Files\\a.exe\"" with its quotes and parameters "\"x\" -v".
          String temp = WinUtils.substituteWinArgs(lnk_cmd, f.getPath(), lnk_prm);
          StringCharacterIterator sci = new StringCharacterIterator(temp);
          while(sci.current() != CharacterIterator.DONE) {
            if(sci.current() == ' ') {
              lnk_cmd = temp.substring(0, sci.getIndex());
              lnk_prm = temp.substring(sci.getIndex() + 1);
              break;
              } else if(sci.current() == '"') {
              while(sci.next() != '"' && sci.current() != CharacterIterator.DONE) { }
              }
            sci.next();
            }
          }
        if(lnk_prm == null) { lnk_prm = ""; }
        String lnk_icon = "";
        // A shortcut icon is used only if the canonised name plus ".ico" exists; otherwise the
        // empty string is passed.
        if(icon_canonic_name != null) {
          File i_file = new File(gws.canonizeString(icon_canonic_name) + ".ico");
          if(i_file.exists()) { lnk_icon = i_file.getPath(); }
          }
        if(gname == null) { gname = ""; }
        WinUtils.createShortcut(lnk_path, lnk_cmd, lnk_prm, lnk_icon, 0, gname);
        return lnk;
        }
      case MACOS: {
        File ddir = new File(gws.getInstallationDirectory()).getParentFile();
        // On macOS, "<link>" produces a plain symlink named name in the installation directory's
        // parent. Any other command produces a bundle there with an .icns icon and no document
        // types.
        if(cmd != null && cmd.equals("<link>")) {
          File dl = new File(ddir, name);
          try { gws.executeCommand(new String[] { "ln", "-s", f.getPath(), dl.getPath() }); } catch(Exception e) { }
          return dl;
          } else {
          File dl = new File(ddir, name + ".app");
          return createBundle(dl, f, name, parameters, gws.canonizeString(icon_canonic_name) + ".icns", gname, null, null, null, null);
          }
        }
      default: {
        if(xdg) {
          //If command was not set specifically, use default runner instead
          if(cmd == null || cmd.length() == 0) { cmd = getOpenCommand(f); }
          //When creating desktop entries, use the alternative name, if it has been set
          if(alt_name != null && alt_name.length() != 0) {
            defint = alt_name;
            }
          File dl = new File(folder, basename + ".desktop");
          File nfolder = dl.getParentFile();
          nfolder.mkdirs();
          if(dl.exists()) { dl.delete(); }
          return XUtils.createDesktopLink(dl, name, f, parameters, defint, gws.canonizeString(icon_canonic_name) + ".png", gname, cmd, null, false, false);
          }
        }
      }
    return null;
    }
    
  /**
   * Joins the script's name, the file name and the script's author with dots: "Viewer", "view.exe"
   * and "Team" give "Viewer.view.exe.Team".
   */
  public String generateProgID(File f) {
    return ((Element)gws.gwscript.getElementsByTagName("name").item(0)).getAttribute("data") +
        "." + f.getName() +
        "." + ((Element)gws.gwscript.getElementsByTagName("author").item(0)).getAttribute("data");
    }
    
  /**
   * Registers f as a handler for the given extensions and MIME types, minus the excluded ones. The
   * extensions and excluded arrays are rewritten in place: a dot is added on Windows and removed
   * on macOS. Only the XDG branch can return a non-null file other than a macOS bundle.
   */
  public File createAssociation(File f, String basename, String folder, File def, String name, String parameters, String[] extensions, String mime_types, String[] excluded, String gname, String defint, String icon_canonic_name, String cmd, String desc, String[] default_extensions, boolean new_keys, boolean no_display, boolean terminal, boolean force_system) throws IOException {
    switch(os) {
      case WINDOWS: {
        for(int i = 0; i < extensions.length; i++) {
          if(!extensions[i].startsWith(".")) {
            extensions[i] = "." + extensions[i];
            }
          }
        for(int i = 0; i < excluded.length; i++) {
          // Entries containing "/" are MIME types, so they get no dot.
          if(excluded[i].indexOf("/") == -1 && !excluded[i].startsWith(".")) {
            excluded[i] = "." + excluded[i];
            }
          }
        if(gname == null) { gname = ""; }
        String progid = generateProgID(f);
        String cmdline;
        if(cmd != null && cmd.length() > 0) {
          cmdline = cmd;
          } else {
          cmdline = getOpenCommand(f);
          }
        // Without a given command, the path is quoted if it contains a space, then parameters are
        // appended. The trailing " \"%1\" %*" passes the opened file and any extra arguments. For
        // example, C:\My Apps\v.exe with -x becomes "\"C:\My Apps\v.exe\" -x \"%1\" %*".
        if(cmdline != null && cmdline.length() > 0) {
          cmdline = WinUtils.substituteWinArgs(cmdline, f.getPath(), parameters);
          } else {
          cmdline = f.getPath();
          if(cmdline.indexOf(" ") != -1) { cmdline = "\"" + cmdline + "\""; }
          if(parameters != null && parameters.length() > 0) { cmdline += " " + parameters; }
          }
        cmdline += " \"%1\" %*";
        String icon = "";
        if(icon_canonic_name != null) {
          File i_file = new File(gws.canonizeString(icon_canonic_name) + ".ico");
          if(i_file.exists()) { icon = i_file.getPath(); }
          }
        String app_name = "Applications\\" + f.getName();
        if(defint == null) { defint = ""; }
        List<String> checker = new ArrayList<String>(Arrays.asList(extensions));
        checker.removeAll(Arrays.asList(excluded));
        // default_extensions is not normalised, so its entries must already start with a dot to
        // match. Each remaining extension is flagged as default only if it appears there.
        List<String> defaults = Arrays.asList(default_extensions);
        extensions = checker.toArray(new String[checker.size()]);
        boolean[] set_default = new boolean[extensions.length];
        for(int i = 0; i < set_default.length; i++) {
          set_default[i] = defaults.contains(extensions[i]);
          }
        // Associations are created first and the excluded ones removed afterwards, and each native
        // failure is ignored independently.
        try {
          WinUtils.createFileAssociation(progid, name, cmdline, extensions, icon, 0, gname, app_name, defint, set_default, new_keys, force_system);
          } catch(Throwable e) { }
        try {
          WinUtils.removeFileAssociation(progid, excluded, app_name, false, force_system);
          } catch(Throwable e) { }
        return null;
        }
      case MACOS: {
        for(int i = 0; i < extensions.length; i++) {
          if(extensions[i].startsWith(".")) {
            extensions[i] = extensions[i].substring(1);
            }
          }
        for(int i = 0; i < excluded.length; i++) {
          if(excluded[i].indexOf("/") == -1 && excluded[i].startsWith(".")) {
            excluded[i] = excluded[i].substring(1);
            }
          }
        // MIME types arrive as one ';'-separated string. Excluded entries are removed from both
        // lists before the bundle is built.
        String[] arr_mime_types = mime_types == null ? new String[0] : mime_types.split(";");
        List<String> checker = new ArrayList<String>(Arrays.asList(extensions));
        checker.removeAll(Arrays.asList(excluded));
        extensions = checker.toArray(new String[checker.size()]);
        checker.clear();
        checker.addAll(Arrays.asList(arr_mime_types));
        checker.removeAll(Arrays.asList(excluded));
        arr_mime_types = checker.toArray(new String[checker.size()]);
        File bundle;
        // Without def, the bundle is the hidden ".sname_name.app" beside f, named as in
        // createBundle's distinct case.
        if(def != null) {
          bundle = def;
          } else {
          String sname = f.getName();
          if(sname.indexOf(".") != -1) { sname = sname.substring(0, sname.indexOf(".")); }
          String bname = sname + "_" + name;
          bundle = new File(f.getParentFile(), "." + bname + ".app");
          }
        // gname is passed as CFBundleTypeName and desc as CFBundleTypeRole. defint takes
        // createBundle's gname slot, which createBundle does not read.
        return createBundle(bundle, f, name, parameters, gws.canonizeString(icon_canonic_name) + ".icns", defint, gname, extensions, arr_mime_types, desc);
        }
      default: {
        if(xdg) {
          //If command was not set specifically, use default runner instead
          if(cmd == null || cmd.length() == 0) { cmd = getOpenCommand(f); }
          File result = null;
          // An existing default entry def is rewritten with the MIME types before a new entry is
          // made.
          if(def != null) {
            XUtils.createDesktopLink(def, name, f, parameters, null, gws.canonizeString(icon_canonic_name) + ".png", defint, cmd, mime_types, no_display, terminal);
            }
          // Tries basename.desktop, then basename2.desktop, basename3.desktop and so on, stopping
          // at the first name for which createDesktopLink returns a file.
          for(int i = 0; result == null; i++) {
            File dl;
            if(i == 0) {
              dl = new File(folder, basename + ".desktop");
              } else {
              dl = new File(folder, basename + (i + 1) + ".desktop");
              }
            dl.getParentFile().mkdirs();
            result = XUtils.createDesktopLink(dl, name, f, parameters, null, gws.canonizeString(icon_canonic_name) + ".png", defint, cmd, mime_types, no_display, terminal, true);
            }
          return result;
          }
        }
      }
    return null;
    }
  
  /**
   * Adds or removes an autostart entry. On Windows the native item is named basename. On XDG
   * systems the file is folder/name.desktop and basename becomes the entry's name. macOS does
   * nothing, and every branch except XDG returns null.
   */
  public File createStartup(File f, String basename, String parameters, String name, String folder, String cmd, boolean force_system, boolean remove_startup) throws IOException {
    switch(os) {
      case WINDOWS: {
        try {
          if(remove_startup) {
            WinUtils.removeStartupItem(basename, false, force_system);
            } else {
            String cmdline;
            if(cmd != null && cmd.length() > 0) {
              cmdline = cmd;
              } else {
              cmdline = getOpenCommand(f);
              }
            // The command line is built as in createAssociation but without the "%1" suffix, since
            // no file is being opened.
            if(cmdline != null && cmdline.length() > 0) {
              cmdline = WinUtils.substituteWinArgs(cmdline, f.getPath(), parameters);
              } else {
              cmdline = f.getPath();
              if(cmdline.indexOf(" ") != -1) { cmdline = "\"" + cmdline + "\""; }
              if(parameters != null && parameters.length() > 0) { cmdline += " " + parameters; }
              }
            WinUtils.createStartupItem(basename, cmdline, false, false, force_system);
            }
          } catch(Throwable e) { }
        return null;
        }
      case MACOS: {
        return null;
        }
      default: {
        if(xdg) {
          File dl = new File(folder, name + ".desktop");
          // Removal just deletes the .desktop file, and dl is returned whether or not it existed.
          if(remove_startup) {
            dl.delete();
            } else {
            if(cmd == null || cmd.length() == 0) { cmd = getOpenCommand(f); }
            dl.getParentFile().mkdirs();
            XUtils.createDesktopLink(dl, basename, f, parameters, null, null, null, cmd, null, false, false);
            }
          return dl;
          }
        }
      }
    return null;
    }
  
  }
