/*
 * Runs an installer wizard, either as a Swing window with Back, Next and Exit or on the console,
 * and copies the application out of appjar into the chosen folder. The constructor first registers
 * entries from the master file and copies earlier choices from a previous gwscript. It then either
 * jumps straight to installation (silent mode, a matching config file, or a child of an installed
 * parent) or walks the stages in order. goForward and goBack both go through updateInstallStage.
 * That method lets an optional listener insert its own pages, then builds the stage's component,
 * and a null component skips on in the same direction. The gwscript DOM is shared, mutable state:
 * omit flags, the installed-files list and a saved InstallationData element are written into it,
 * and at the end it is saved beside the setup jar.
 */
package SolleNix.GlassWorks.install;

import SolleNix.Custom.FileTree;
import SolleNix.Custom.FileUtils;
import SolleNix.Custom.SolleNixUtils;
import SolleNix.Custom.I18NManager;
import SolleNix.Custom.win.WinUtils;
import SolleNix.GlassWorks.InstallationData.InstallationData;
import SolleNix.GlassWorks.api.GWInstallEvent;
import SolleNix.GlassWorks.shared.DesktopIntegration;
import SolleNix.GlassWorks.shared.GWShared;
import SolleNix.GlassWorks.shared.IDs;

import com.apple.eio.FileManager;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.PlainDocument;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**Main GlassWorks installer class*/
public class GWInstall extends GWShared {
/**
 * 0 welcome, 1 license, 2 groups, 3 directory, 4 associations, 5 startup, 6 links, 7 confirmation,
 * 8 copying, 9 finished. Also the index into IDs.stages.
 */
int installstage = IDs.WELCOME_STAGE;

/**
 * Set by "-silent". The install directory and menu folder are reset to their defaults and the
 * wizard jumps straight to installation. copyFiles then keeps existing newer files without asking.
 */
public boolean defaultoptions;
/**
 * Becomes true once a config file with the same name and version has been applied. Like
 * defaultoptions, it turns off the Swing progress widgets and file prompts.
 */
public boolean preconfig;
/**
 * Counts listener pages shown within the current stage. It goes up on forward and down on back,
 * and is reset to 0 whenever the stage's own component is built.
 */
int customcount;
/**
 * True while the listener's last event reported a shown component. goForward then keeps
 * installstage, so the next Next asks the listener again with the count one higher.
 */
boolean customshowing;
/**
 * Set when a locked file on Windows was scheduled to be replaced at restart. The final stage then
 * adds the restart notice.
 */
boolean needrestart;

/**
 * h selects console mode, d selects default options, and c is a config file path or null. When c
 * is null, or names a file that does not exist, the installer is interactive unless h or d is set.
 */
GWInstall(boolean h, boolean d, String c) {
	headless = h;
	defaultoptions = d;
	File config = c != null ? new File(c) : null;
	
	resourcemanager = new I18NManager("SolleNix/GlassWorks/shared/messages", null, null);
	// The master file is read and deleted before init() runs, so the entries it lists already
	// exist when init looks up this installation.
	readMasterFileData();
	// When init fails, the constructor stops here without a window or an installation.
	if (!init()) return;
	
	// Name and version are joined with no separator; name "Tool" and version "2.1" give "Tool2.1".
	String appname = ((Element)gwscript.getElementsByTagName("name").item(0)).getAttribute("data") + ((Element)gwscript.getElementsByTagName("version").item(0)).getAttribute("data");
	
	// When a previous installation folder still holds its gwscript, mergeXML copies that run's
	// group, association, link and startup choices onto the current script. The wizard therefore
	// opens with the earlier selections. Any parse or merge error leaves the script as loaded.
	if (id != null) {
		String installpath = id.getInstallationPath();
		if (installpath != null && installpath.length() > 0) {
			File prevgwscript = new File(installpath, "gwscript");
			if (prevgwscript.exists()) {
				try {
	            	DocumentBuilderFactory dbf =  DocumentBuilderFactory.newInstance();
	            	// External general and parameter entities are switched off before parsing, so
	            	// the parse reads only the given file.
	            	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	            	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	            	Element prevxmldata = dbf.newDocumentBuilder().parse(prevgwscript).getDocumentElement();
	            	mergeXML(prevxmldata, gwscript);
				} catch (Exception ex) {}
        	}
		}
	}
	
	// The && binds tighter than ||, so a config path counts only when that file exists. Plain
	// console mode with no config also comes this way and runs the stages as text prompts from
	// WELCOME_STAGE.
	if (headless || defaultoptions || config != null && config.exists()) {
		// A child installation has already been installed inside checkChildInstallation.
		// Everything below runs only for a standalone installer.
		if (!checkChildInstallation(config)) {
			// Silent mode skips every question: the directory and menu folder are reset to their
			// defaults, and the stage becomes installation.
			if (defaultoptions) {
				canonizeInstallationDir(null, true);
				canonizeMenuFolder(null, true);
				installstage = IDs.INSTALLATION_STAGE;
			}
			
			// We need to read the options from the config file.
			if (config != null && config.exists()) { 
				try {
					DocumentBuilderFactory cdbf = DocumentBuilderFactory.newInstance();
					cdbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					cdbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					Element newxmldata  = cdbf.newDocumentBuilder().parse(config).getDocumentElement();
					// The config must carry the same name and version data as the bundled script.
					// Any mismatch, or any parse or lookup error, prints "Invalid config file" and
					// returns without installing.
					if (((Element)gwscript.getElementsByTagName("name").item(0)).getAttribute("data").equals(((Element)newxmldata.getElementsByTagName("name").item(0)).getAttribute("data")) && 
							((Element)gwscript.getElementsByTagName("version").item(0)).getAttribute("data").equals(((Element)newxmldata.getElementsByTagName("version").item(0)).getAttribute("data"))) {
						Element descrelement = (Element)newxmldata.getElementsByTagName("InstallationData").item(0);
						// id is still null only when no earlier entry exists. peruser then comes
						// from the config. If an all-users entry cannot be written, a per-user
						// entry is used instead.
						if (id == null) {
							peruser = Boolean.parseBoolean(((Element)descrelement.getElementsByTagName("peruser").item(0)).getAttribute("data"));
							id = InstallationData.createEntry(((Element)gwscript.getElementsByTagName("name").item(0)).getAttribute("data"), peruser);
							if (!id.isUserData() && !id.canWrite()) { // we don't have sufficient priviledges to change the installation,
								// so create a per-user installation
								id = InstallationData.createEntry(((Element)gwscript.getElementsByTagName("name").item(0)).getAttribute("data"), true);
								peruser = true;
							}
						}
						// The "*" tag name matches every descendant of InstallationData. Each tag
						// becomes a key and its data attribute becomes the value. Keys that id
						// already holds with a non-empty value keep that value.
						NodeList data = descrelement.getElementsByTagName("*");
						for (int i = 0; i < data.getLength(); i++) {
							Element e = (Element)data.item(i);
							String key = e.getTagName();
							String val = e.getAttribute("data");
							if (id.get(key) == null || id.get(key).length() == 0) { // the value of the key was not set
								id.put(key, val); // use the old value
							}
						}
						// This second merge lays the config's omit and category choices over the
						// script, after any earlier previous-install merge.
						mergeXML(newxmldata, gwscript);
						String menuok = id.get("createmenulinks");
						String desktopok = id.get("createdesktoplinks");
						// An absent or empty stored flag means true, so links are created unless
						// the setting was explicitly "false".
						di.menuok = menuok != null && menuok.length() > 0 ? Boolean.parseBoolean(menuok) : true;
						di.desktopok = desktopok != null && desktopok.length() > 0 ? Boolean.parseBoolean(desktopok) : true;
						// Resetting now picks up the installation path id holds, if any. This
						// includes one filled in from the config's keys just above.
						canonizeInstallationDir(null, true);
						canonizeMenuFolder(null, true);
						preconfig = true;
						installstage = IDs.INSTALLATION_STAGE;
					} else throw new Exception();
				} catch (Exception ex) {
					System.out.println("Invalid config file");
					return;
				}
			}
			
			// The stage is either installation or welcome. Because console and silent stages
			// return null components, this single call runs the whole install chain on the current
			// thread.
			updateInstallStage(true);
		}
	}
	else {
		// The interactive branch builds the frame, the three buttons and the first stage, and only
		// then shows the window.
		Image i = Toolkit.getDefaultToolkit().createImage(getClass().getClassLoader().getResource("SolleNix/GlassWorks/install/gwinstall.png"));
		createWindows(resourcemanager.format("installtitle", new String [] {appname}), i);
		
		setCustomImage(); 
		
		back = new JButton(resourcemanager.getString("back"));
		back.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				goBack();
			}
		});
		next = new JButton(resourcemanager.getString("next"));
		next.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				goForward();
			}
		});
		exit = new JButton(resourcemanager.getString("exit"));
		exit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Exit does nothing during the copying stage. At other stages it quits only after
				// warn() confirms, and warn() asks nothing at the final stage.
				if (installstage == IDs.INSTALLATION_STAGE || !warn()) { // do nothing
					
				} else exit();
			}
		});
		
		JPanel bpanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 20, 10));
		bpanel.add(back);
		bpanel.add(next);
		bpanel.add(exit);
		
		// Closing the window follows the same rule as the Exit button.
		gwframe.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				if (installstage == IDs.INSTALLATION_STAGE || !warn()) {
					
				} else exit();
			}
		});
		
		// An empty label holds the centre position at index 0 before the first stage component is
		// set.
		gwframe.getContentPane().add(new JLabel(), BorderLayout.CENTER, 0);
		gwframe.getContentPane().add(bpanel, BorderLayout.PAGE_END);
		
		updateInstallStage(true);
		
		gwframe.setVisible(true);
	}
}

/**
 * Copies user choices from src onto the matching elements of dst. Groups are matched by data and
 * take omitgroup. Files are matched by installpath. Associations are matched by name and take omit
 * and usercontext. Links are matched by name and take usercategories. Startup entries are matched
 * by name and take omit. An attribute that src lacks reads as "", so the dst attribute becomes
 * empty, which Boolean.parseBoolean reads as false. Unmatched dst elements are left untouched.
 */
void mergeXML(Element src, Element dst) {
	// getElementsByTagName searches all descendants, so nested group elements are merged as well.
	NodeList neworigins = ((Element)dst.getElementsByTagName("installfiles").item(0)).getElementsByTagName("group");
	NodeList oldorigins = ((Element)src.getElementsByTagName("installfiles").item(0)).getElementsByTagName("group");
	for (int i = 0; i < neworigins.getLength(); i++) {
		Element newo = (Element)neworigins.item(i);
		Element oldo = getMatch(newo, oldorigins, new String [] {"data"});
		if (oldo == null) continue;
		
		newo.setAttribute("omitgroup", oldo.getAttribute("omitgroup"));
		
		NodeList newfiles = newo.getElementsByTagName("installationfile");
		NodeList oldfiles = oldo.getElementsByTagName("installationfile");
		for (int j = 0; j < newfiles.getLength(); j++) {
			Element newf = (Element)newfiles.item(j);
			Element oldf = getMatch(newf, oldfiles, new String [] {"installpath"});
			if (oldf == null) continue;
			
			NodeList newassoc = newf.getElementsByTagName("association");
			NodeList oldassoc = oldf.getElementsByTagName("association");
			for (int k = 0; k < newassoc.getLength(); k++) {
				Element newa = (Element)newassoc.item(k);
				Element olda = getMatch(newa, oldassoc, new String [] {"name"});
				if (olda == null) continue;
				
				newa.setAttribute("omit", olda.getAttribute("omit"));
				newa.setAttribute("usercontext", olda.getAttribute("usercontext"));
			}
			
			NodeList newlinks = newf.getElementsByTagName("link");
			NodeList oldlinks = oldf.getElementsByTagName("link");
			for (int k = 0; k < newlinks.getLength(); k++) {
				Element link = (Element)newlinks.item(k);
				Element oldl = getMatch(link, oldlinks, new String [] {"name"});
				if (oldl == null) continue;
				
				link.setAttribute("usercategories", oldl.getAttribute("usercategories"));
			}
			
			NodeList newstarts = newf.getElementsByTagName("startup");
			NodeList oldstarts = oldf.getElementsByTagName("startup");
			for (int k = 0; k < newstarts.getLength(); k++) {
				Element newst = (Element)newstarts.item(k);
				Element oldst = getMatch(newst, oldstarts, new String [] {"name"});
				if (oldst == null) continue;
				
				newst.setAttribute("omit", oldst.getAttribute("omit"));
			}
		}
	}
}

/**
 * Returns the first element of list whose every named attribute equals source's, or null. Missing
 * attributes read as "", so two elements that both lack the attribute match. An empty attr array
 * matches the first element.
 */
Element getMatch(Element source, NodeList list, String [] attr) {
	for (int i = 0; i < list.getLength(); i++) {
		Element e = (Element)list.item(i);
		boolean match = true;
		for (int j = 0; j < attr.length; j++)
			if (!source.getAttribute(attr[j]).equals(e.getAttribute(attr[j]))) {
				match = false;
				break;
			}
		if (match)
			return e;
	}
	return null;
}

/**
 * Reads the master file in triples of lines: name, installation path, menu folder. It registers an
 * all-users entry for each triple. The file is deleted in the finally block whether or not reading
 * succeeded. A missing file ends in the swallowed IOException, and a trailing partial triple
 * passes null for the absent lines.
 */
void readMasterFileData() {
	// read the master file
	File home = new File(System.getProperty("user.home"), "SolleNix");
	File mf = new File(home, "GlassWorks.master");
	
	BufferedReader br = null;
	try {
		br = new BufferedReader(new FileReader(mf));
		
		String n;
		while ((n = br.readLine()) != null) {
			String d = br.readLine();
			String m = br.readLine();
			
			InstallationData entry = InstallationData.createEntry(n, false); // create the .installationdata file if applicable
			entry.setInstallationPath(d);
			entry.setMenuFolder(m);
		}
	} catch (IOException ioe) {
	} finally {
		// br is null when the file could not be opened; the resulting exception is swallowed.
		try {br.close();} catch (Exception ex) {}
		mf.delete();
	}
}

boolean checkChildInstallation() {
	return checkChildInstallation(null);
}
/**
 * A non-empty parent attribute marks a child installation. The parent is looked up in the current
 * peruser mode first and then the other one, and finding it in the other mode flips peruser to
 * match. A missing parent, or a parent with no path, reports parentnotfound and exits. Otherwise
 * directory, menu folder and link flags are derived from the parent, installation runs at once,
 * and true is returned. Non-children return false with nothing changed.
 */
boolean checkChildInstallation(File config) {
	// check if this is a child installation
	String parent = ((Element)gwscript.getElementsByTagName("parent").item(0)).getAttribute("data");
	if (parent != null && parent.length() != 0) {
		InstallationData parentid = InstallationData.getEntry(parent, peruser);
		if (parentid == null) {
			parentid = InstallationData.getEntry(parent, !peruser);
			if (parentid != null) peruser = !peruser;
		}
		if (parentid == null) {
			// Console, silent and config runs print the error; the window run shows a dialog.
			if (headless || defaultoptions || config != null && config.exists())
				System.out.println(resourcemanager.format("parentnotfound", new String [] {parent}));
			else JOptionPane.showMessageDialog(gwframe, resourcemanager.format("parentnotfound", new String [] {parent}), resourcemanager.getString("installerror"), JOptionPane.ERROR_MESSAGE);
			exit();
			return false;
		}
		
		// Both slash kinds are turned into the platform separator; "apps/Tool" on Windows becomes
		// "apps\Tool".
		String defdir = ((Element)gwscript.getElementsByTagName("defaultdirectory").item(0)).getAttribute("data").replace('/', File.separatorChar).replace('\\', File.separatorChar); // the default app directory inside the parent's installation path
		String p = parentid.getInstallationPath();
		if (p == null || p.length() == 0) {
			if (headless || defaultoptions || config != null && config.exists())
				System.out.println(resourcemanager.format("parentnotfound", new String [] {parent}));
			else JOptionPane.showMessageDialog(gwframe, resourcemanager.format("parentnotfound", new String [] {parent}), resourcemanager.getString("installerror"), JOptionPane.ERROR_MESSAGE);
			exit();
			return false;
		}
		// An empty defaultdirectory installs straight into the parent's folder; "Tool" under
		// parent path /opt/Base gives /opt/Base/Tool.
		if (defdir == null || defdir.length() == 0) // there was no default directory for the installation path
			setInstallationDirectory(p);
		else setInstallationDirectory(p + File.separator + defdir);
		
		String mf = ((Element)gwscript.getElementsByTagName("menufolder").item(0)).getAttribute("data").replace('/', File.separatorChar).replace('\\', File.separatorChar);
		if (mf == null || mf.length() == 0)
			setMenuFolder(parentid.getMenuFolder());
		else setMenuFolder(parentid.getMenuFolder() + File.separator + mf);
		
		// The parent's stored link flags carry over, with absent or empty values read as true,
		// exactly as for a config file.
		String menuok = parentid.get("createmenulinks");
		String desktopok = parentid.get("createdesktoplinks");
		di.menuok = menuok != null && menuok.length() > 0 ? Boolean.parseBoolean(menuok) : true;
		di.desktopok = desktopok != null && desktopok.length() > 0 ? Boolean.parseBoolean(desktopok) : true;
		
		// The stage is set before updateInstallStage so the child goes straight to copying and
		// then to the final stage.
		installstage = IDs.INSTALLATION_STAGE;
		updateInstallStage(true);
		return true;
	}
	return false;
}

/**
 * On macOS, per-user installs go into ~/Applications; every other system uses the home
 * directory itself.
 */
File getUserInstallDir() {
	String u = System.getProperty("user.home");
	switch (di.os) {
		case DesktopIntegration.MACOS:
			return new File(u, "Applications");
		default:
			return new File(u);
	}
}

/**
 * All-users base: on Windows, the path WinUtils reports if it exists, else C:\Program Files; on
 * macOS, /Applications; otherwise /usr/local/share, then /usr/share, then the first filesystem root.
 * Null only when there are no roots.
 */
File getAllInstallDir() {
	switch (di.os) {
		case DesktopIntegration.WINDOWS:
			// Any Throwable from WinUtils, errors included, falls back to the fixed path.
			try {
				String pfiles = WinUtils.getProgramFilesPath();
				File f = new File(pfiles);
				if (f.exists()) return f;
			} 
			catch (Throwable e) {
				// fall through
			}
			return new File("C:\\Program Files");
		case DesktopIntegration.MACOS:
			return new File("/Applications");
		default:
			File f;
			if ((f = new File("/usr/local/share/")).exists()) return f;
			if ((f = new File("/usr/share/")).exists()) return f;
			File [] roots = File.listRoots();
			if (roots != null && roots.length > 0) return roots[0];
			return null;
	}
}

/**
 * Chooses and stores the installation directory. A non-empty f gets defaultdirectory appended:
 * "/opt" with "Tool" gives "/opt/Tool". Otherwise, unless reset is set, the current choice is
 * kept. After that come the previous installation path, then defaultdirectory under the per-user
 * base, then defaultdirectory under the all-users base. Only the last fallback returns the bare
 * defaultdirectory without storing it.
 */
String canonizeInstallationDir(String f, boolean reset) {
	if (f != null && f.length() != 0) {
		String defdir = ((Element)gwscript.getElementsByTagName("defaultdirectory").item(0)).getAttribute("data");
		f = new File(f, defdir).getPath();
		setInstallationDirectory(f);
		return f;
	} 
	
	// With reset false, a directory already typed or picked survives leaving and re-entering the
	// directory stage.
	if (!reset && getInstallationDirectory() != null)
		return getInstallationDirectory();
	
	if (id != null) { // the installation has been installed previously so use the location
		String path = id.getInstallationPath();
		if (path != null && path.length() != 0) {
			setInstallationDirectory(path);
			return path;
		}
	}
	
	String defdir = ((Element)gwscript.getElementsByTagName("defaultdirectory").item(0)).getAttribute("data");
	
	if (peruser) { // per-user mode
		File userdir = getUserInstallDir();
		f = new File(userdir, defdir).getPath();
		setInstallationDirectory(f);
		return f;
	} 
	
	File alldir = getAllInstallDir();
	if (alldir != null) {
		f = new File(alldir, defdir).getPath();
		setInstallationDirectory(f);
		return f;
	}
	
	// if all else fails, return the default directory
	return defdir;
}

void skipStage(boolean forward) {
	if (forward) goForward();
	else goBack();
}

/**
 * A null component means the stage has nothing to show, as in console mode or when it does not
 * apply. The wizard moves on in the same direction, so Back also skips such stages.
 */
void setMainComponent(Component c, boolean forward) {
	super.setMainComponent(c);
	if (c == null) skipStage(forward); // this is so that we can avoid showing null components
}

/**
 * With a listener, the custom count moves first and the listener sees the stage and count. If it
 * shows a page, the stage's own component is not built. Example: Next from stage 2 raises
 * installstage to 3 and sends (3, 1). A shown page sets customshowing, so the next Next sends (3,
 * 2). Once nothing is shown, the count resets and stage 3's own page appears. Back from stage 3 at
 * count 0 sends (3, -1) before dropping to stage 2.
 */
void updateInstallStage(boolean forward) {
	if (listener != null) {
		if (forward) customcount++;
		else customcount--;
		GWInstallEvent ge = new GWInstallEvent(this, false, installstage, customcount);
		listener.installStageChanged(ge);
		customshowing = ge.isComponentShown();
		if (customshowing) return;
	}
	
	// The forward increment happens in goForward, but the backward decrement happens here, and
	// only when no custom page took the step.
	if (!forward) installstage--;
	
	customcount = 0;
	switch (installstage) {
		case IDs.WELCOME_STAGE:
			setMainComponent(createStarting(), forward);
			break;
		case IDs.LICENSE_STAGE:
			setMainComponent(createLicense(forward), forward);
			break;
		case IDs.GROUP_STAGE:
			setMainComponent(createGroups(), forward);
			break;
		case IDs.DIRECTORY_STAGE:
			// Stored before the check so createDirectory's side effects are seen before its result
			// is used.
			Component c = createDirectory();
			// createDirectory may detect a child installation, which moves installstage to 8 and runs
			// the installation from inside checkChildInstallation; this recheck keeps that later
			// stage's component from being replaced by this one.
			if (installstage == IDs.DIRECTORY_STAGE) setMainComponent(c, forward);
			break;
		case IDs.ASSOCIATIONS_STAGE:
			setMainComponent(createAssociations(), forward);
			break;
		case IDs.STARTUP_STAGE:
			setMainComponent(createStartup(), forward);
			break;
		case IDs.LINKS_STAGE:
			setMainComponent(createLinks(), forward);
			break;
		case IDs.NOTIFICATION_STAGE:
			setMainComponent(createNotification(), forward);
			break;
		// The label and progress bar exist only for the interactive window. Otherwise both stay
		// null and createProgress and copyFiles fall back to console output.
		case IDs.INSTALLATION_STAGE:
			JLabel c1 = null;
			JProgressBar c2 = null;
			if (!headless && !defaultoptions && !preconfig) {
				c1 = new JLabel(resourcemanager.getString("startinginstall"));
				c2 = new JProgressBar();
			}
			// The one-argument setMainComponent does not skip on null, so installApp alone moves
			// the wizard past this stage.
			setMainComponent(createProgress(c1, c2));
			installApp(c1, c2); // start the installation now!
			break;
		case IDs.EXIT_STAGE:
			setMainComponent(createEnding(), forward);
			break;
	}
}

public int getInstallationStage() {return installstage;}
public String getInstallationDirectory() {return selinstallationdir;}
public void setInstallationDirectory(String n) {selinstallationdir = n;}

public void goBack() {
	updateInstallStage(false);
}

public void goForward() {
	// While a custom page is showing, Next stays on the same stage and asks the listener for its
	// next page.
	if (!customshowing) installstage++;
	updateInstallStage(true);
}

/**
 * The listener receives an event flagged true before appjar is closed and the frame disposed.
 * System.exit ends the process, so nothing after a call to exit() runs.
 */
public void exit() {
	if (listener != null) listener.installStageChanged(new GWInstallEvent(this, true, installstage, customcount));
	try {appjar.close();} catch (Exception ex) {}
	if (gwframe != null) gwframe.dispose();
	System.exit(0);
}

protected String getWelcomeText() {
	return "<HTML>" + resourcemanager.format("begin", new String[] {((Element)gwscript.getElementsByTagName("name").item(0)).getAttribute("data") + ((Element)gwscript.getElementsByTagName("version").item(0)).getAttribute("data")}) +
		"<P>" + resourcemanager.getString("continue") + "</HTML>";
}

/**
 * In console mode the welcome stage prints the greeting. It asks for a language only when more
 * than one locale is available, and asks about per-user mode only for standalone installs. For
 * child installs the window's per-user box is set from the parent's mode and locked. The parent is
 * looked up as an all-users entry first.
 */
Component createStarting() {
	executeCommands(IDs.stages[installstage]);
	
	String parent = ((Element)gwscript.getElementsByTagName("parent").item(0)).getAttribute("data");
	Action [] la = resourcemanager.getAvailableLocales();
	
	if (headless) {
		System.out.println(getStageLabel(IDs.stages[installstage], resourcemanager.format("begin", new String[] {((Element)gwscript.getElementsByTagName("name").item(0)).getAttribute("data") + ((Element)gwscript.getElementsByTagName("version").item(0)).getAttribute("data")})));
		if (la.length > 1) {
			System.out.println(resourcemanager.getString("sellanguage"));
			// The chosen index is not used here.
			getInput(la); // we don't care which language we get
		}
		
		if (parent == null || parent.length() == 0) {
			System.out.println(resourcemanager.getString("peruser"));
			peruser = getInput();
		}
		return null;
	}
	
	JLabel welcometext = new JLabel();
	welcometext.setText(getStageLabel(IDs.stages[installstage], getWelcomeText()));
	JCheckBox peruser = getPerUserOption(false);
	if (parent != null && parent.length() != 0) { // this is a child installation
		InstallationData parentid = InstallationData.getEntry(parent, false);
		if (parentid == null) parentid = InstallationData.getEntry(parent, true);
		if (parentid != null) {
			peruser.setSelected(parentid.isUserData());
			peruser.setEnabled(false);
		}
	}
	
	Component lselect = getLanguageSelector(IDs.stages[installstage], welcometext, peruser, la);
	
	// The welcome text takes all spare space. With a language selector, the per-user box and the
	// selector share the last row, the box at the left and the selector ending the row.
	GridBagLayout lobag = new GridBagLayout();
	GridBagConstraints slocs = new GridBagConstraints();
	slocs.anchor = GridBagConstraints.FIRST_LINE_START;
	slocs.gridwidth = GridBagConstraints.REMAINDER; 		// end row
	slocs.weightx = slocs.weighty = 1;
	// GridBagLayout.setConstraints stores a copy, so later changes to slocs do not affect
	// components already set.
	lobag.setConstraints(welcometext, slocs); 				// associate constraints
	
	slocs.weightx = slocs.weighty = 0;
	slocs.anchor = GridBagConstraints.LINE_START;
	slocs.ipadx = 10;
	lobag.setConstraints(peruser, slocs);
	
	if (la.length > 1) {
		slocs.anchor = GridBagConstraints.LINE_END;
		lobag.setConstraints(lselect, slocs);
		
		// RELATIVE makes the per-user box the next-to-last cell, so the selector ends the row.
		slocs.gridwidth = GridBagConstraints.RELATIVE;
		slocs.anchor = GridBagConstraints.LINE_START;
		lobag.setConstraints(peruser, slocs);
	}
	
	JPanel output = new JPanel(lobag);
	output.setBorder(empty);
	
	output.add(welcometext);
	output.add(peruser);
	if (la.length > 1) output.add(lselect);
	enableBack(false);
	enableNext(true);
	enableExit(true);
	
	return output;
}

/**
 * Returns null, skipping the stage, when no license is named. reset is the travel direction:
 * arriving forward shows the box cleared with Next disabled, and arriving backward shows it
 * ticked. In console mode only a plain-text license is printed, and declining it exits.
 */
Component createLicense(boolean reset) {
	try {
		String licensefile = ((Element)gwscript.getElementsByTagName("license").item(0)).getAttribute("data");
		if (licensefile == null || licensefile.length() == 0) return null;
		
		executeCommands(IDs.stages[installstage]);
		
		if (headless) {
			JEditorPane rawtext = new JEditorPane(getClass().getClassLoader().getResource(licensefile)); // this is a hack to see if we're loading a plain text document
			if (!(rawtext.getDocument() instanceof PlainDocument)) return null; // if we have anything other than plain text, don't display it on the command line
			
			BufferedReader licenseread = null;
			try {
	        	licenseread = new BufferedReader(new InputStreamReader(getClass().getClassLoader().getResourceAsStream(licensefile)));
	        
				String line = licenseread.readLine();
				while (line != null) {
	                System.out.println(line);
	                line = licenseread.readLine();
				}
			
				System.out.println(resourcemanager.getString("acceptlicense"));
				boolean license = getInput();
				if (!license) exit();
			} finally {
				// licenseread is null if the reader could not be built; the close error is
				// swallowed.
				try {licenseread.close();} catch (Exception e) {}
			}
			return null;
		}
		
		JLabel text = new JLabel();
		String l = "<HTML>" + resourcemanager.getString("agreelicense") + "</HTML>";
		text.setText(getStageLabel(IDs.stages[installstage], l));
		
		JTextPane licensepane = new JTextPane(); 
		// Only activated mailto, http and ftp links are opened. On Mac OS X FileManager.openURL is
		// tried first. Otherwise BrowserLauncher runs on a daemon thread, so the event thread is
		// not held up and the thread cannot keep the JVM running.
		licensepane.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent he) {
	            if (he.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
	            	final URL url = he.getURL();
	            	if (url != null && (url.getProtocol().equalsIgnoreCase("mailto") || url.getProtocol().equalsIgnoreCase("http") || url.getProtocol().equalsIgnoreCase("ftp"))) {
	            		if (System.getProperty("os.name").toLowerCase().startsWith("mac os x")) {
							try {
								FileManager.openURL(url.toString());
								return;
							}
							catch (Throwable t) {}
						}
	            		try {
	        				Thread thread = new Thread() {
	        					BrowserLauncher bl = new BrowserLauncher(null);
	        					
	        					public void run() {
	        						try {bl.openURLinBrowser(url.toString());}
	        						catch (Throwable t) {}
	        					}
	        				};
	        				thread.setDaemon(true);
	        				thread.start();
	        			}
	        			catch (Throwable t) {}
	            	}
	            }
			}
		});
		licensepane.setEditable(false);
		// setPage throws IOException for a missing resource, which the catch below passes to
		// abort.
		licensepane.setPage(getClass().getClassLoader().getResource(licensefile));
		
		final JCheckBox licensebox = new JCheckBox(resourcemanager.getString("acceptlicense"));
		// Change events also fire for rollover and press; Next simply follows the current
		// selection each time.
		licensebox.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent ce) {
			 	if (licensebox.isSelected()) enableNext(true);
			 	else enableNext(false);
			 }
		});
		
		Box b = Box.createVerticalBox();
		b.setBorder(empty);
		
		b.add(text);
		JScrollPane sp = new JScrollPane(licensepane, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		b.add(sp);
		b.add(licensebox);
		enableBack(true);
		if (reset) { // we have not accepted the license, so don't let this be accepted now...
			licensebox.setSelected(false);
			enableNext(false);
		}
		else { // we have already accepted the license, so let the user continue...
			licensebox.setSelected(true);
			enableNext(true);
		}
		
		return b;
	} catch (IOException ioe) {
		abort(ioe.getMessage());
	}
	return null;
}

/**
 * A group counts as optional when it is not "Default" and either has no groupos or is
 * OS-compatible with groupoptional true. Because && binds first, a group with an empty groupos is
 * optional whatever groupoptional says. With no optional group the stage returns null and is
 * skipped.
 */
Component createGroups() {
	// See if there are any optional groups
	NodeList origins = ((Element)gwscript.getElementsByTagName("installfiles").item(0)).getElementsByTagName("group");
	boolean optional = false;
	for (int i = 0; i < origins.getLength(); i++) {
        Element e = (Element)origins.item(i);
        String groupname = e.getAttribute("data");
        String o =  e.getAttribute("groupos");
        if (!"Default".equals(groupname) && (o == null || o.length() == 0 || isOSCompatible(o) && Boolean.parseBoolean(e.getAttribute("groupoptional")))) {
        	optional = true;
        }
	}
	if (!optional) return null;
	
	executeCommands(IDs.stages[installstage]);
	
	// The console menu lists optional groups as "* name" when selected and "  name" when omitted,
	// with "done" last and as the default. With groups A and B the choices are ["* A", "* B",
	// "done"]. Answering 0 flips A's omitgroup and redraws "  A". Answering 2 or higher ends the
	// stage.
	if (headless) {
		ArrayList<Element> origs = new ArrayList<Element>();
		for (int i = 0; i < origins.getLength(); i++) {
            Element e = (Element)origins.item(i);
            String groupname = e.getAttribute("data");
            String o =  e.getAttribute("groupos");
            if (!"Default".equals(groupname) && (o == null || o.length() == 0 || isOSCompatible(o) && Boolean.parseBoolean(e.getAttribute("groupoptional")))) {
            	origs.add(e);
            }
		}
		String [] choices = new String[origs.size() + 1];
		for (int i = 0; i < origs.size(); i++) {
            Element e = origs.get(i);
            choices[i] = Boolean.parseBoolean(e.getAttribute("omitgroup")) ? "  " 
            	+ e.getAttribute("data") : "* " + e.getAttribute("data");
		}
		choices[origs.size()] = resourcemanager.getString("done");
		
		while (true) {
			System.out.println(getStageLabel(IDs.stages[installstage], resourcemanager.getString("selectcomponents")));
			int res = getInput(choices, choices.length - 1);
			if (res >= choices.length - 1) return null;
				
			Element e = origs.get(res);
			e.setAttribute("omitgroup", String.valueOf(!Boolean.parseBoolean(e.getAttribute("omitgroup"))));
			choices[res] = Boolean.parseBoolean(e.getAttribute("omitgroup")) ? "  " 
            	+ e.getAttribute("data") : "* " + e.getAttribute("data");
			resetCursor(choices.length + 2);
		}
	}
	
	// The window lists every group that passes isOSCompatible, ticked unless omitted. "Default"
	// and OS-restricted groups without groupoptional are disabled. Only enabled boxes write
	// omitgroup back to the group element kept in the "group" client property.
	ItemListener selecthandler = new ItemListener() {
		public void itemStateChanged(ItemEvent ie) {
			JCheckBox jcb = (JCheckBox)ie.getItemSelectable();
			Element origin = (Element)jcb.getClientProperty("group");
			origin.setAttribute("omitgroup", String.valueOf(!jcb.isSelected()));
		}
	};
	
	// Label that shows the description of the group under the pointer or focus
	JLabel desc = new JLabel();
	Focus f = new Focus(desc);
	
	JLabel selcomps = new JLabel();
	selcomps.setText(getStageLabel(IDs.stages[installstage], resourcemanager.getString("selectcomponents")));
	Box b = Box.createVerticalBox();
	b.add(selcomps);
	for (int i = 0; i < origins.getLength(); i++) {
        Element e = (Element)origins.item(i);
        String groupname = e.getAttribute("data");
        String o =  e.getAttribute("groupos");
        if (!isOSCompatible(o)) continue;
        JCheckBox jcb = new JCheckBox(groupname, !Boolean.parseBoolean(e.getAttribute("omitgroup")));
        jcb.putClientProperty("group", e);
        if (groupname.equals("Default") || o != null && o.length() > 0 && !Boolean.parseBoolean(e.getAttribute("groupoptional"))) jcb.setEnabled(false); 
        else jcb.addItemListener(selecthandler);
        b.add(jcb);
        
        jcb.addMouseListener(f);
        jcb.addFocusListener(f);
	}
	b.setBorder(empty);
	
	JPanel p = new JPanel(new BorderLayout());
	p.add(b, BorderLayout.LINE_START);
	p.add(desc);
	enableBack(true);
	enableNext(true);
	return p;
}

/**
 * Walks up from the chosen directory to its nearest existing ancestor, since free space is read
 * from a real path; /opt/new/Tool with only /opt existing reads /opt. The label gets the needed
 * and free byte counts as formatted by SolleNixUtils.formatByteLength.
 */
void displayFreeSpace(long spaceneeded, JLabel freespace) {
	long total = -1;
	File f = new File(getInstallationDirectory());
	while (f.getParentFile() != null && !f.exists()) f = f.getParentFile(); // This is the only 
	// way to find out where we can find the total usable space available.
	
	try {total = f.getFreeSpace();}
	catch (Throwable t) {}
	
	// total stays -1 only when getFreeSpace threw; then, on Windows, the first value WinUtils
	// fills in is used. Without a positive figure the label keeps its text.
	if (total < 0 && di.os == DesktopIntegration.WINDOWS) {
		try {
			long [] ds = new long [3];
			WinUtils.getDiskFreeSpace(f.getPath(), ds);
			total =  ds[0];
		}
		catch (Throwable t) {}
	}
	
	if (total > 0) {
		freespace.setText(resourcemanager.format("diskfreespace", new String[] {SolleNixUtils.formatByteLength(spaceneeded), SolleNixUtils.formatByteLength(total)}));
	}
}

/**
 * The child check comes first. When it succeeds the installation has already run, so null is
 * returned and updateInstallStage's recheck leaves the later stage in place. Console mode shows
 * the current path, and an empty answer keeps it. The window offers a text field, a reset button,
 * a free-space line and a directory tree.
 */
Component createDirectory() {
	executeCommands(IDs.stages[installstage]);
	
	if (checkChildInstallation()) return null;
	
	String fd = canonizeInstallationDir(null, false);
	
	if (headless) {
		System.out.print(getStageLabel(IDs.stages[installstage], resourcemanager.getString("installpath")));
		System.out.println(" " + fd);
		String in = getInputText();
		if (in != null && in.length() > 0) setInstallationDirectory(in);
		return null;
	}
	
	JLabel description = new JLabel();
	description.setText(getStageLabel(IDs.stages[installstage], resourcemanager.getString("installpath")));
	
	final JLabel freespace = new JLabel();
	// Computed once when the page is built, from the groups selected at that moment.
	final long spaceneeded = getSpaceRequired(false);
	displayFreeSpace(spaceneeded, freespace);
	
	// This is the text field for the selected installation directory.
	final JTextField installdirectory = new JTextField(fd);
	installdirectory.addFocusListener(new FocusAdapter() {
		// An empty field is refilled with the current or default directory. Other text is stored
		// exactly as typed, with no defaultdirectory appended. Free space is refreshed only when
		// the label already shows text, so a first failed lookup keeps it blank.
		public void focusLost(FocusEvent fe) {
			if (installdirectory.getText().length() == 0)
				installdirectory.setText(canonizeInstallationDir(null, false));
			else setInstallationDirectory(installdirectory.getText());
			if (freespace.getText().length() != 0) // only refresh the free space if it is being shown
				displayFreeSpace(spaceneeded, freespace);
		}
	});

	final JButton resetdir = new JButton(resourcemanager.getString("reset"));
	resetdir.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ae) {
			// reset=true discards the typed choice and recomputes from the previous installation
			// or the defaults.
			installdirectory.setText(canonizeInstallationDir(null, true));
		}
	});
	
	JLabel changedirectory = new JLabel(resourcemanager.getString("changedirectory"));
	
	FileTree fb = new FileTree(null, FileUtils.getDirectoryFilter(false), 
			FileUtils.getDirectoriesFirstComparator(), true);
	fb.setSelectedFile(new File(getInstallationDirectory()));
	fb.addTreeSelectionListener(new TreeSelectionListener() {
		public void valueChanged(TreeSelectionEvent tse) {
			if (tse.isAddedPath()) {
				File f = (File)tse.getNewLeadSelectionPath().getLastPathComponent();
				// A folder picked in the tree gets defaultdirectory appended: selecting /opt with
				// "Tool" puts /opt/Tool in the field.
				installdirectory.setText(canonizeInstallationDir(f.getPath(), false));
				if (freespace.getText().length() != 0) // only refresh the free space if it is being shown
					displayFreeSpace(spaceneeded, freespace);
			}
		}
	});
	JScrollPane sp_fb = new JScrollPane(fb);
	
	GridBagLayout gbag = new GridBagLayout();
	GridBagConstraints cons = new GridBagConstraints();
	cons.anchor = GridBagConstraints.WEST;
	cons.gridwidth = GridBagConstraints.REMAINDER;
	gbag.setConstraints(description, cons);
	gbag.setConstraints(resetdir, cons);
	gbag.setConstraints(changedirectory, cons);
	gbag.setConstraints(freespace, cons);
	cons.fill = GridBagConstraints.BOTH;
	cons.weightx = cons.weighty = 1;
	gbag.setConstraints(sp_fb, cons);
	cons.gridwidth = GridBagConstraints.RELATIVE;
	cons.fill = GridBagConstraints.HORIZONTAL;
	cons.weighty = 0;
	gbag.setConstraints(installdirectory, cons);
	
	JPanel p = new JPanel(gbag);
	p.setBorder(empty);
	p.add(description);
	p.add(installdirectory);
	p.add(resetdir);
	p.add(changedirectory);
	p.add(freespace);
	p.add(sp_fb);
	
	enableBack(true);
	enableNext(true);
	return p;
}

/**
 * Sums the bytes the installation will write. For each file of a non-omitted group this is the
 * number in the entry's comment when present, else the entry size; a "*" pointer is followed to
 * its target entry. To that are added the compressed size of every setup component, which is
 * copied into the setup jar as it is, and the full sizes of gwscript and the gwsetup icons.
 */
long getSpaceRequired(boolean scannedzip) {
	long spaceneeded = 0;
	
	// first count how much space we need for files to be installed (those in the folders)
	NodeList origins = ((Element)gwscript.getElementsByTagName("installfiles").item(0)).getElementsByTagName("group");
	for (int i = 0; i < origins.getLength(); i++) {
        Element e = (Element)origins.item(i);
        if (Boolean.parseBoolean(e.getAttribute("omitgroup"))) continue;
        
        NodeList files = e.getElementsByTagName("installationfile");
        for (int j = 0; j < files.getLength(); j++) {
        	String inst = ((Element)files.item(j)).getAttribute("installpath");
        			
        	ZipEntry zz = appjar.getEntry(inst);
        	// A file missing under its own name may be stored as a "*"-prefixed pointer entry
        	// naming the real entry. An unreadable pointer adds nothing.
        	if (zz == null) { // look for a pointer file
        		try {
        			zz = getPointedEntry(appjar.getEntry("*" + inst));
        		} catch (IOException ex) {
        			
        		}
        	}
        	if (zz != null) {
        		String comment = zz.getComment();
        		if (comment != null) spaceneeded += Long.parseLong(comment); // use the uncompressed file size if present
        		else spaceneeded += zz.getSize();
        	}
        }
	}
	
	// now get the rest (those outside the folders), including the uninstaller
	Enumeration<? extends ZipEntry> zes = appjar.entries();
	while (zes.hasMoreElements()) {
		ZipEntry zz = zes.nextElement();
		String name = zz.getName();
		
		if (isSetupComponent(name)) spaceneeded += zz.getCompressedSize();
		if (name.equals("gwscript") || name.equals("gwsetup.png") || name.equals("gwsetup.ico") || 
			name.equals("gwsetup.icns")) spaceneeded += zz.getSize(); // the size of the script files, etc.
	}
	return spaceneeded;
}

/**
 * The entry that a "*" pointer entry names in its first line.
 */
ZipEntry getPointedEntry(ZipEntry pointer) throws IOException {
	BufferedReader br = new BufferedReader(new InputStreamReader(appjar.getInputStream(pointer)));
	String source = br.readLine();
	br.close();
	return appjar.getEntry(source);
}

/**
 * True for entries outside every IDs.definedfolders prefix and its "*" pointer form, other than
 * the license file, gwscript, the manifest and the META-INF/ directory entry. The same test picks
 * both the entries copied into the setup jar and their share of getSpaceRequired, so the two stay
 * in step.
 */
boolean isSetupComponent(String name) {
	boolean exclude = false;
	for (int i = 0; !exclude && i < IDs.definedfolders.length; i++) {
		if (name.startsWith(IDs.definedfolders[i]) || name.startsWith("*" + IDs.definedfolders[i])) exclude = true;
	}
	if (!exclude && !name.equals(((Element)gwscript.getElementsByTagName("license").item(0)).getAttribute("data")) && 
		!name.equals("gwscript") && !name.equals("META-INF/MANIFEST.MF") && !name.equals("META-INF/")) return true;
	
	return false;
}

/**
 * Lists the product and the selected directory for confirmation, in console text or as an HTML
 * label.
 */
Component createNotification() {
	executeCommands(IDs.stages[installstage]);
	
	String info = resourcemanager.format("readytoinstall", new String[] {((Element)gwscript.getElementsByTagName("name").item(0)).getAttribute("data") + ((Element)gwscript.getElementsByTagName("version").item(0)).getAttribute("data")});
	String sd =  resourcemanager.format("selecteddir", new String[] {getInstallationDirectory()});
	if (headless) {
		System.out.println(info);
		System.out.println(sd);
		// The menu folder line appears only on Windows with menu links enabled.
		if (di.os == DesktopIntegration.WINDOWS) {
			if (getMenuFolder() != null && di.menuok) {
				String sm =  resourcemanager.format("selectedmenu", new String[] {getMenuFolder()});
				System.out.println(sm);
			}
		}
		return null;
	}
	info = "<HTML>" + info + "<P>" + resourcemanager.getString("confirminstall") + "<P><P>" + sd;
	if (di.os == DesktopIntegration.WINDOWS) {
		if (getMenuFolder() != null && di.menuok) {
			String sm =  resourcemanager.format("selectedmenu", new String[] {getMenuFolder()});
			info += "<P><P>" + sm;
		}
	}
	info += "</HTML>";
	
	JLabel description = new JLabel();
	description.setText(getStageLabel(IDs.stages[installstage], info));
	description.setVerticalAlignment(SwingConstants.TOP); // we want to bypass auto-centering and keep our control over the position
	description.setBorder(empty);
	return description;
}

/**
 * The non-interactive run only prints the stage label and returns null. The window run shows the
 * status label and progress bar and disables all three buttons until copying ends.
 */
Component createProgress(final JLabel currentprogress, final JProgressBar installprogress) {
	executeCommands(IDs.stages[installstage]);
	
	if (headless || defaultoptions || preconfig) {
		System.out.println(getStageLabel(IDs.stages[installstage], ""));
		return null;
	}
	
	installprogress.setStringPainted(true);
	
	Box b = Box.createVerticalBox();
	JLabel description = new JLabel();
	description.setText(getStageLabel(IDs.stages[installstage], ""));
	
	b.setBorder(empty);
	// The stage label is added only when getStageLabel returns text.
	if (description.getText().length() != 0) b.add(description);
	b.add(currentprogress);
	b.add(installprogress);
	
	enableBack(false);
	enableNext(false);
	enableExit(false);
	return b;
}

/**
 * Non-interactive runs print the completion text, with the restart note when needed, and end the
 * process. The window shows the finish text and re-enables only Exit; Back and Next stay disabled
 * from the progress stage.
 */
Component createEnding() {
	executeCommands(IDs.stages[installstage]);
	
	if (headless || defaultoptions || preconfig) {
		String info = resourcemanager.getString("completed");
		if (needrestart) {
			info +=  '\n' + resourcemanager.getString("needrestart");
		}
		System.out.println(getStageLabel(IDs.stages[installstage], info));
		exit(); // the listener hears the end as in the window
		return null;
	}
	
	JLabel description = new JLabel();
	
	String info = "<HTML>" + resourcemanager.getString("completed");
	if (needrestart) {
		info +=  "<P>" + resourcemanager.getString("needrestart");
	}
	info += "<P>" + resourcemanager.format("finish", new String[] {resourcemanager.getString("exit")}) + "</HTML>";
	description.setText(getStageLabel(IDs.stages[installstage], info));
	description.setVerticalAlignment(SwingConstants.TOP); // we want to bypass auto-centering and keep our control over the position
	description.setBorder(empty);
	enableExit(true);
	return description;
}

/**
 * Installs in a fixed order. It deletes the files listed under delete, creates the target folder,
 * and records that folder in installedfileslist. It then copies the group files, schedules restart
 * deletions, creates desktop integration, and writes a fresh entry with path, menu folder, shared
 * files and link flags. Last it builds the setup jar and moves to the final stage. The window run
 * works on a new thread so the progress bar can repaint; other runs execute inline.
 */
void installApp(final JLabel currentprogress, final JProgressBar installprogress) {
	Runnable code = new Runnable() {
		public void run() {
			// Remove previous files that were registered
			if (!headless && !defaultoptions && !preconfig)
				SwingUtilities.invokeLater(new StatusUpdate(currentprogress, resourcemanager.getString("statusdeleting")));
			else System.out.println(resourcemanager.getString("statusdeleting"));
			
			NodeList todelete = ((Element)gwscript.getElementsByTagName("delete").item(0)).getElementsByTagName("installationdelete");
			// When id is an all-users entry that cannot be written, the per-user entry is used
			// instead; it may be null.
			if (id != null && !id.isUserData() && !id.canWrite()) {
				id = InstallationData.getEntry(((Element)gwscript.getElementsByTagName("name").item(0)).getAttribute("data"), true);
			}
			Map<String, File> restartfiles = new HashMap<String, File>();
			// Entries are deleted from the end of the list backwards. Entries listed after their
			// folder therefore go first, as File.delete fails on a non-empty directory.
			for (int j = todelete.getLength() - 1; j > -1; j--) {
		    	String name = ((Element)todelete.item(j)).getAttribute("installpath");
		    	File delf = new File(canonizeString(name));
		    	// A file is deleted when id is null, or when id can be written and
		    	// removeSharedFileReference leaves no references (0 or less). That call runs only
		    	// when id exists and can be written.
		    	if (delf.exists() && (id == null || id.canWrite() && id.removeSharedFileReference(delf) <= 0)) {
		    		// we can only delete a file if this is a private installation, 
		    		// or if there are no more users of the shared file (which this is for)
		    		boolean del = delf.delete();
		    		// On Windows a file that could not be deleted is queued for deletion on
		    		// restart; failed directory deletes are not queued.
		    		if (!del && !delf.isDirectory() && di.os == DesktopIntegration.WINDOWS) {
		    			restartfiles.put(name, delf);
		    		}
		    	}
	    	}
			    	
			// Create the destination installation directory if necessary
			File dest = new File(getInstallationDirectory());
			if (!dest.exists()) {
				boolean suc = dest.mkdirs();
				if (!suc) abort(resourcemanager.getString("baddir"));
			}
			
			// store installed directories in the script so that they can be removed later
			Element ideletes = (Element)gwscript.getElementsByTagName("installedfileslist").item(0);
			// The folder itself goes into installedfileslist, which is saved to gwscript by
			// createSetupApp.
			Element ifolder = xmldata.createElement("installedfile");
			ifolder.setAttribute("data", dest.getPath());
			ideletes.appendChild(ifolder);
			
			// Copy all the files from the JAR into place
		    ArrayList<File> sharedfiles = copyFiles(dest, currentprogress, installprogress, restartfiles);
		    
		    // remove any files that need to be removed on restart
		    for (Iterator<File> i = restartfiles.values().iterator(); i.hasNext(); ) {
		    	try {WinUtils.deleteOnRestart(i.next().getCanonicalPath());}
		    	catch (Throwable t) {}
		    }
		    createIntegration(currentprogress, true, true, true); 
		    
		    // make a new installation entry
		    id = InstallationData.createEntry(((Element)gwscript.getElementsByTagName("name").item(0)).getAttribute("data"), peruser);
		    // Falls back to a per-user entry when the requested one is missing or, for all users,
		    // cannot be written.
		    if (id == null || !id.isUserData() && !id.canWrite()) {
		    	id = InstallationData.createEntry(((Element)gwscript.getElementsByTagName("name").item(0)).getAttribute("data"), true); // ensure there will be a writable configuration entry
		    }
		    
		    id.setMenuFolder(getMenuFolder());
		    // The canonical path is preferred; the absolute path is used when resolving it fails.
		    try {id.setInstallationPath(dest.getCanonicalPath());}
		    catch (IOException ioe) {
		    	id.setInstallationPath(dest.getAbsolutePath());
		    }
		    for (File af : sharedfiles) id.addSharedFileReference(af);
		    
		    // These are the keys checkChildInstallation and the config route read back, so
		    // children and reruns inherit the link choices.
		    id.put("createmenulinks", String.valueOf(di.menuok));
		    id.put("createdesktoplinks", String.valueOf(di.desktopok));
		    
		    // make a final setup application for the user to uninstall the program...
        	try {createSetupApp(currentprogress, installprogress);}
        	catch (Exception e) {abort(e.getMessage());}
        	
        	if (!headless && !defaultoptions && !preconfig)
				SwingUtilities.invokeLater(new StatusUpdate(currentprogress, resourcemanager.getString("done")));
        	else System.out.println(resourcemanager.getString("done"));
        	// In the window run goForward must go through the event thread. Inline, it reaches
        	// createEnding, which ends the process.
        	if (!headless && !defaultoptions && !preconfig)
				SwingUtilities.invokeLater(new Runnable() {
	    		public void run() {
	    			goForward(); // this has to be done in the Swing thread
	    		}
	    	});
        	else goForward(); // call this in the same thread
		}
	};
	// Start the installation in a second thread, 
	// so that the UI can respond properly to JProgressBar changes
	if (!headless && !defaultoptions && !preconfig) new Thread(code).start();
	else code.run();
}

/**
 * Copies the files of each non-omitted group from appjar, asking what to do about existing files
 * that are newer. It returns the files marked shared. Each copied or kept file advances the
 * progress bar by its size, and each is passed to markAsInstalled.
 */
ArrayList<File> copyFiles(File dest, JLabel currentprogress, final JProgressBar installprogress, Map<String, File> restartfiles) {
	ArrayList<File> sharedfiles = new ArrayList<File>();
	if (!headless && !defaultoptions && !preconfig) {
		SwingUtilities.invokeLater(new StatusUpdate(currentprogress, resourcemanager.getString("copynew")));
		// Counted on this thread, before it adds to the gwscript, not on the event thread
		final long max = getSpaceRequired(true);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				installprogress.setMaximum((int)max); // Set the maximum again at this point
			}
		});
	}
	else System.out.println(resourcemanager.getString("copynew"));
	// Both choices last for the rest of the loop. After "Overwrite" no more questions are asked,
	// and after "Retain" every later newer file is kept.
	int action = 0; // 0 = ask user; 1 = overwrite all
	int mode = 0; // 0 = ask user; 1 = retain all
	// Silent and config runs keep newer existing files without asking. Plain console runs still
	// ask.
	if (defaultoptions || preconfig) mode = 1;
	    	
	Element install = (Element)gwscript.getElementsByTagName("installfiles").item(0);
	Element ifiles = (Element)gwscript.getElementsByTagName("installedfileslist").item(0);
	NodeList origins = install.getElementsByTagName("group");
	for (int j = 0; j < origins.getLength(); j++) {
        Element e = (Element)origins.item(j);
        if (Boolean.parseBoolean(e.getAttribute("omitgroup"))) continue;
    
        NodeList files = e.getElementsByTagName("installationfile");
        for (int k = 0; k < files.getLength(); k++) {
        	Element e2 = (Element)files.item(k);
        	boolean shared = Boolean.parseBoolean(e2.getAttribute("shared"));
        	
        	String inst = e2.getAttribute("installpath");
        	// A name being installed again is taken off the restart-deletion list.
        	restartfiles.remove(inst);
        	ZipEntry z = appjar.getEntry(inst);
        	String rawname = inst;
        	String iasp = e2.getAttribute("installaspath");
        	// installaspath replaces the last path segment: "lib/a.jar" with "b.jar" becomes
        	// "lib/b.jar". A path with no slash is left unchanged.
        	if (iasp != null && iasp.length() > 0) {
        		int s = rawname.lastIndexOf("/");
        		if (s > -1) rawname = rawname.substring(0, s + 1) + iasp;
        	}
        	
        	File newfile = new File(canonizeString(rawname));
        	ZipEntry z2 = null;
        	// For a pointer, z2 is the "*" entry and z its target. A missing target aborts with
        	// cannotfind, naming the file and the script's author.
        	if (z == null) { // this is a pointer file 
        		z2 = appjar.getEntry("*" + inst);
        		try {
        			z = getPointedEntry(z2);
        			if (z == null) {
        				throw new Exception();
        			}
        		} catch (Exception ex) {
        			abort(resourcemanager.format("cannotfind", new String[] {newfile.getName(), ((Element)gwscript.getElementsByTagName("author").item(0)).getAttribute("data")}));
        		}
        	}
        	
        	if (!newfile.getParentFile().exists()) { // we need to create the parent directories
        		boolean suc = newfile.getParentFile().mkdirs();
        		if (!suc) abort(resourcemanager.getString("baddir"));
        	}
        	
        	// there is a one-second tolerance
        	long lmdiff;
        	// Pointer files are compared using the pointer entry's time. With up to 1000 ms of
        	// difference the file is overwritten silently; an existing file 5000 ms newer goes to
        	// the retain or ask branches.
        	if (z2 == null) lmdiff = newfile.lastModified() - z.getTime();
        	else lmdiff = newfile.lastModified() - z2.getTime();
        	if (!newfile.exists() || lmdiff <= 1000) { // no need to start copying just yet...
        		// we'll write over the file, which is fine due to below.
        	} else if (mode == 1) { // retain the existing file, as the user said previously
                markAsInstalled(inst, newfile, dest, shared, sharedfiles, ifiles);
				if (installprogress != null) SwingUtilities.invokeLater(new ProgressUpdate(installprogress, (int)z.getSize()));				
        		continue;
        	} else if (action == 0) {
        		int res;
        		// The option indices are 0 No, 1 Yes, 2 Retain, 3 Overwrite. Yes, Overwrite and a
        		// closed dialog (-1) all fall through to copying.
        		String [] text = new String[] {resourcemanager.getString("no"), 
						resourcemanager.getString("yes"), resourcemanager.getString("retain"), 
							resourcemanager.getString("overwrite")};
        		if (!headless) {
        			final int [] ca = new int[1];
        			try {
        			// This runs on the install thread, so the dialog is shown through
        			// invokeAndWait. The one-element array carries the answer out of the Runnable.
        			SwingUtilities.invokeAndWait(new Runnable() {
        				public void run() {
        					ca[0] = JOptionPane.showOptionDialog(gwframe, resourcemanager.format("morerecent", new String[] {newfile.getPath()}), 
        						resourcemanager.getString("fileexists"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, 
        							null, text, text[0]);
        				}
        			});
        			} catch (InterruptedException ine) { // do nothing
        			} catch (InvocationTargetException ite) { // do nothing
        			}
        			res = ca[0];
        		} else {
        			System.out.println(resourcemanager.format("morerecent", new String [] {newfile.getPath()}));
        			res = getInput(text, 0);
        		}
        		switch (res) {
        			case 2: // "Retain", switch to retaining older files.
        				mode = 1; 
        				break;
        			case 3: // "Overwrite", switch to overwriting files.
        				action = 1;
        				break;
        		}
        		if (res == 0 || res == 2) { // "No" or "Retain", keep the existing file
        			markAsInstalled(inst, newfile, dest, shared, sharedfiles, ifiles);
        			if (installprogress != null) SwingUtilities.invokeLater(new ProgressUpdate(installprogress, (int)z.getSize()));
        			continue;
        		}
        	}
        	
        	if (!headless && !defaultoptions && !preconfig)
        			SwingUtilities.invokeLater(new StatusUpdate(currentprogress, resourcemanager.format("copying", new String [] {newfile.getPath()})));
        	else System.out.println(resourcemanager.format("copying", new String [] {newfile.getPath()}));
        	try {
        		extractFile(z, newfile);
        		// The entry's time is restored so that the next run finds a difference of 0 ms and
        		// overwrites without asking.
        		if (z2 == null) newfile.setLastModified(z.getTime()); // restore the last modified time of the file....
        		else newfile.setLastModified(z2.getTime());
        		if (installprogress != null) SwingUtilities.invokeLater(new ProgressUpdate(installprogress, (int)newfile.length()));
        		
        	} catch (IOException ioe) {
        		String np;
        		try {np = newfile.getCanonicalPath();}
        		catch (Exception ex) {np = newfile.getPath();}
        		
        		// If we're on Windows, it's possible we're trying to overwrite an existing file directly 
        		if (newfile.exists()) {
        			boolean success = false;
					if (di.os == DesktopIntegration.WINDOWS) {
						try {
        					File tmp = extractTempFile(z.getName(), false); 
							tmp.setLastModified(z.getTime());
							success = WinUtils.moveOnRestart(tmp.getPath(), newfile.getPath());
        					if (success) needrestart = true;
        					else {
								if (!tmp.delete()) WinUtils.deleteOnExit(tmp);
        					}
	        			} catch (Throwable t) {}
	        		}
	        		if (!success) abort(resourcemanager.format("cannotcopy", new String[] {np}));
	        	} else abort(resourcemanager.format("cannotcopy", new String[] {np}));
			}
        	
        	// Kept and copied files both reach here or the earlier markAsInstalled calls, so every
        	// processed file is recorded.
        	markAsInstalled(inst, newfile, dest, shared, sharedfiles, ifiles);
		}
	}
	return sharedfiles;
}

/**
 * Builds <name>_setup.jar in the install folder from appjar's manifest, with the main-class and
 * icon attributes set to the setup program. All setup components are copied in byte by byte. Then
 * an InstallationData element holding peruser and every id key is added to gwscript. The jar and
 * gwscript are marked installed, the whole DOM is written to dest/gwscript, and on Windows an
 * uninstall entry is registered.
 */
void createSetupApp(JLabel currentprogress, JProgressBar installprogress) throws Exception {
	if (!headless && !defaultoptions && !preconfig)
		SwingUtilities.invokeLater(new StatusUpdate(currentprogress, resourcemanager.getString("creatinguninstaller")));
	else System.out.println(resourcemanager.getString("creatinguninstaller"));
	
	String appraw = ((Element)gwscript.getElementsByTagName("name").item(0)).getAttribute("data") + "_setup";
	
	String fullapprawjar = appraw + ".jar";
	
	File dest = new File(getInstallationDirectory());
	File usfile = new File(dest, fullapprawjar);
	JarOutputStream jos = null;
	OutputStream usgwscript = null;
	try {
		// Create a manifest for the uninstaller
		Manifest setupmf = appjar.getManifest();
		Attributes attributes = setupmf.getMainAttributes();
		attributes.putValue("HWCEmbeddedCL_MainClass", "SolleNix.GlassWorks.setup.GWSetup");
		attributes.putValue("Jar-Icon-32x32", "/gwsetup.png");
			
		// Create an empty JAR file and start putting in the resources...
		jos = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(usfile)), setupmf);
		// First, copy all the resources we had from the installation JAR
		Enumeration<? extends ZipEntry> entries = appjar.entries();
		while (entries.hasMoreElements()) {
			ZipEntry u = entries.nextElement();
			String name = u.getName();
			
			if (isSetupComponent(name)) {
				// The original entry is reused, keeping its name and metadata.
				jos.putNextEntry(u);
				InputStream zin = new BufferedInputStream(appjar.getInputStream(u));
				
				int b = zin.read();
				while (b != -1) { // keep reading till we're done...
					jos.write(b);
					b = zin.read();
				}
				zin.close();
				jos.closeEntry();
			
				if (installprogress != null) SwingUtilities.invokeLater(new ProgressUpdate(installprogress, (int)u.getCompressedSize()));
			}
		}
		
		// Now copy all the installation data that we have saved....
		Element inst = xmldata.createElement("InstallationData");
		gwscript.appendChild(inst);
		Element peruserdata = (Element)inst.getElementsByTagName("peruser").item(0);
	  	if (peruserdata == null) {
	  	    peruserdata = xmldata.createElement("peruser");
	  	}
	  	peruserdata.setAttribute("data", String.valueOf(peruser));
	  	inst.appendChild(peruserdata);
	    
		String [] keys = id.getKeys();
	    for (int i = 0; i < keys.length; i++) {
	    	Element keydata = (Element)inst.getElementsByTagName(keys[i]).item(0);
	    	if (keydata == null) {
	        	keydata = xmldata.createElement(keys[i]);
	    	}
	    	keydata.setAttribute("data", id.get(keys[i]));
	    	inst.appendChild(keydata);
	    }
	    
	    Element instfiles = (Element)gwscript.getElementsByTagName("installedfileslist").item(0);
	    {// include the JAR file name itself
	    	// Both marks happen before the DOM is written, so the saved gwscript lists the setup
	    	// jar and itself among the installed files.
	    	markAsInstalled(IDs.definedfolders[0], usfile, dest, false, null, instfiles);
	    }
	    
		{ // finish up by creating the GWScript object in the dest folder, 
		  // so that the uninstaller can read it properly
			File ugw = new File(dest, "gwscript");
			markAsInstalled(IDs.definedfolders[0], ugw, dest, false, null, instfiles);
			usgwscript = new BufferedOutputStream(new FileOutputStream(ugw));
			DOMSource source = new DOMSource(xmldata);
			StreamResult result = new StreamResult(usgwscript);
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.transform(source, result);
		}
		
		if (di.os == DesktopIntegration.WINDOWS) {
			try {
				String name = ((Element)gwscript.getElementsByTagName("name").item(0)).getAttribute("data");
				String version = ((Element)gwscript.getElementsByTagName("version").item(0)).getAttribute("data");
				String command = usfile.getPath();
				// A path with spaces is quoted, so C:\Program Files\Tool\Tool_setup.jar becomes
				// javaw -jar "C:\Program Files\Tool\Tool_setup.jar".
				if (command.indexOf(" ") != -1) command = "\"" + command + "\""; // add quotes to the command if we have spaces
				command = "javaw -jar " + command;
				WinUtils.addUninstallEntry(name, name + " " + version, command, true, false, peruser);
			} 
			catch (Throwable t) {}
		}
	} finally {
		// Either stream may still be null if an earlier step threw; the close errors are
		// swallowed.
		try {jos.close();} catch (Exception e) {}
		try {usgwscript.close();} catch (Exception e) {}
	}
}

/**
 * Returns true without asking at the final stage. Otherwise it returns true only when the user
 * answers Yes to leaving an incomplete installation.
 */
boolean warn() {
	if (installstage != IDs.EXIT_STAGE) {
		if (JOptionPane.showConfirmDialog(gwframe, 
			resourcemanager.getString("incomplete"), 
			resourcemanager.getString("exitinstall"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) 
			return true;
		else return false;
	}
	return true;
}

// The main method for the installer
public static void main(String[] args) {
	// "-headless" forces console mode, and "-silent" uses default options in whatever display mode
	// is detected. Any other first argument is taken as a config file path. With no arguments, a
	// display builds the wizard on the event thread.
	final boolean headless = GraphicsEnvironment.isHeadless();
	
    if (args.length > 0) {
    	if ("-headless".equals(args[0])) new GWInstall(true, false, null);
    	else if ("-silent".equals(args[0])) new GWInstall(headless, true, null);
    	else new GWInstall(headless, false, args[0]);
    } else {
    	if (headless) new GWInstall(headless, false, null);
    	else SwingUtilities.invokeLater(new Runnable() {
    		public void run() {
    			new GWInstall(headless, false, null);
    		}
    	});
    }
}

/**
 * Shared by every group checkbox: entering or focusing one shows its group's description, and
 * leaving clears it. A group with no description leaves the previous text in place.
 */
static class Focus extends MouseAdapter implements FocusListener {
	JLabel description;
	Focus(JLabel d) {description = d;}
	
	public void mouseEntered(MouseEvent me) {
		focused(me);
	}
	public void mouseExited(MouseEvent me) {
		blurred();
	}
	public void focusGained(FocusEvent fe) {
		focused(fe);
	}
	public void focusLost(FocusEvent fe) {
		blurred();
	}
	
	void focused(EventObject eo) {
		Element e = (Element)((JCheckBox)eo.getSource()).getClientProperty("group");
		String d = e.getAttribute("description");
		if (d != null && d.length() > 0) {
			description.setText("<HTML>" + d + "</HTML>");
		}
	}
	
	void blurred() {
		description.setText(null);
	}
}
}
