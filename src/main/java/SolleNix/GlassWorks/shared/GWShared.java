/*
 * Runs the shared part of an installer driven by an XML script. It loads the script from the
 * running jar, shows the link, association and startup stages as Swing panels or console prompts,
 * and creates those desktop entries. init must run first, since most other methods read the
 * gwscript, di and definedfolders state it sets. The stages store the user's choices as attributes
 * on the script's own elements, such as omit, usercontext and usercategories. createIntegration
 * later reads those elements to create links, associations, startup items and XDG menu and MIME
 * files, and appends created files to the script's installedfileslist element through
 * addToInstallList.
 */
package SolleNix.GlassWorks.shared;

import SolleNix.Custom.FileUtils;
import SolleNix.Custom.SolleNixUtils;
import SolleNix.Custom.I18NManager;
import SolleNix.Custom.MergedFileList;
import SolleNix.Custom.X.DesktopMenu;
import SolleNix.Custom.X.MenuXML;
import SolleNix.Custom.X.MimeTypeSourceXML;
import SolleNix.Custom.X.SharedMimeData;
import SolleNix.Custom.X.XUtils;
import SolleNix.Custom.win.WinUtils;
import SolleNix.GlassWorks.InstallationData.InstallationData;
import SolleNix.GlassWorks.api.GWListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.channels.Channels;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import org.apache.commons.compress.java.util.jar.Pack200;
import java.util.zip.ZipEntry;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.ListSelectionModel;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Subclasses supply getInstallationDirectory, setInstallationDirectory, getWelcomeText and exit.
 * They also provide resourcemanager and the back, next and exit buttons, because nothing in this
 * class assigns them.
 */
public abstract class GWShared {
    /**
     * Main installer window. In headless mode it is only created while init reports a failure, and
     * it is disposed again right after.
     */
    protected JFrame gwframe;
    protected I18NManager resourcemanager;
    /**
     * Set by init only when the script's custommessages data names a bundle. While it is null,
     * custom stage labels are shown exactly as written in the script.
     */
    protected I18NManager customresourcemanager;
    /**
     * Maps placeholder tokens to absolute paths; setDefinedFolders fills it and canonizeString
     * applies it. The installation directory placeholder is not kept here but read live from
     * getInstallationDirectory, so it follows later changes.
     */
    protected HashMap<String,String> definedfolders=new HashMap<String,String>();
    /**
     * Parsed install script. It also serves as the factory for new elements, so every element
     * appended under gwscript belongs to this document.
     */
    protected Document xmldata;
    /**
     * Root element of the script. Stage methods write user choices into its descendants as omit,
     * usercontext, usercategories and omitgroup attributes, and createIntegration reads them back.
     */
    public Element gwscript;
    /**
     * Record of an earlier installation: the per-user one if present, otherwise the system-wide
     * one, and null when neither store has an entry for this product name.
     */
    public InstallationData id;
    public DesktopIntegration di;
    protected Border empty;
    /**
     * Jar the running class was loaded from. It is the source of the script, of files extracted by
     * extractFile and of the setup icons.
     */
    protected JarFile appjar;
    protected JButton back;
    protected JButton next;
    protected JButton exit;
    /**
     * Instance of the script's listenerclass. It is created only when that class is public and
     * implements GWListener, and stays null otherwise.
     */
    protected GWListener listener;
    /**
     * True when the earlier installation was found in the per-user store or the user ticks the
     * per-user option. It selects start positions in DesktopIntegration and is passed to
     * association and startup creation.
     */
    public boolean peruser;
    /**
     * Switches the stage methods from building Swing panels to printing prompts on System.out and
     * reading stdin.
     */
    public boolean headless;
    protected String selinstallationdir;
    /**
     * Menu folder chosen by the user or last computed by canonizeMenuFolder; null until one of
     * them stores a value.
     */
    protected String selmenufolder;
    /**
     * One reader serves every console answer, so answers piped in are not swallowed by a
     * reader that a single prompt left behind.
     */
    static BufferedReader stdin=new BufferedReader(new InputStreamReader(System.in));

    /**
     * Returns a button that toggles an undecorated popup list of desktop menu categories. Picking
     * a category appends it, followed by ';', to the given text field. The list holds the main
     * categories, a separator, then the additional ones. The Arrays.sort call on
     * ADDITIONAL_CATEGORIES sorts that shared static array itself, not a copy.
     */
    public static JComponent getCategorySelector(String title, JFrame parentframe, final JTextField categories) {
        Object[] item;

        // Create the button
        final JButton button=new JButton(title);

        // Format the menu items and sort the list
        item=new Object[DesktopMenu.MAIN_CATEGORIES.length+1+DesktopMenu.ADDITIONAL_CATEGORIES.length];
        System.arraycopy(DesktopMenu.MAIN_CATEGORIES,0,item,0,DesktopMenu.MAIN_CATEGORIES.length);
        // The JSeparator sits between the two groups. The renderer below draws it as itself, and
        // the selection listener ignores it because it is not a String.
        item[DesktopMenu.MAIN_CATEGORIES.length]=new JSeparator();
        Arrays.sort(DesktopMenu.ADDITIONAL_CATEGORIES);
        System.arraycopy(DesktopMenu.ADDITIONAL_CATEGORIES,0,item,DesktopMenu.MAIN_CATEGORIES.length+1,DesktopMenu.ADDITIONAL_CATEGORIES.length);
        // Sorts only indices 0 to MAIN_CATEGORIES.length-1, leaving the separator in its slot.
        Arrays.sort(item,0,DesktopMenu.MAIN_CATEGORIES.length);
        Arrays.sort(item,DesktopMenu.MAIN_CATEGORIES.length+1,DesktopMenu.ADDITIONAL_CATEGORIES.length);

        // Create the category selection list
        final JList catlist=new JList(item);
        catlist.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        catlist.addListSelectionListener(new ListSelectionListener() {
                                             public void valueChanged(ListSelectionEvent e) {
                                                 // clearSelection also fires this listener, so a null
                                                 // selection must be ignored before its toString is
                                                 // used.
                                                 if(catlist.getSelectedValue()==null) return;
                                                 if(e.getValueIsAdjusting()||!(catlist.getSelectedValue() instanceof String)) return;
                                                 String cats=categories.getText();
                                                 String curcat=catlist.getSelectedValue()+";";
                                                 // A hit counts only at the start of the text or
                                                 // right after a ';'. With text "AudioVideo;",
                                                 // picking "Video" finds "Video;" at 5, but charAt(4)
                                                 // is 'o'. The search goes on, finds nothing more,
                                                 // and the text becomes "AudioVideo;Video;".
                                                 int pos=cats.indexOf(curcat);
                                                 while(pos>-1) {
                                                     // Check for full category match
                                                     if(pos==0||cats.charAt(pos-1)==';') return; // Category already selected
                                                     pos=cats.indexOf(curcat,pos+1);
                                                 }
                                                 categories.setText(cats+curcat);
                                             }
                                         });
        catlist.setCellRenderer(new DefaultListCellRenderer() {
                                    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                                        // Returning the separator component itself makes it render
                                        // as a line instead of as its toString text.
                                        if(value instanceof Component) return (Component)value;
                                        else return super.getListCellRendererComponent(list,value,index,isSelected,cellHasFocus);
                                    }
                                });

        // Create the category selection popup
        final JWindow catpop=new JWindow(parentframe);
        catpop.getContentPane().add(new JScrollPane(catlist));

        // Assign the button functionality
        button.addActionListener(new ActionListener() {
                                     public void actionPerformed(ActionEvent e) {
                                         if(catpop.isVisible()) {
                                             // Close and deselect the popup menu
                                             catlist.clearSelection();
                                             catpop.setVisible(false);
                                         } else {
                                             // Show the popup menu and set focus to the menu
                                             catpop.setVisible(true);
                                             // Packing after showing sizes the window to the list.
                                             // The position just below the button is converted to
                                             // screen coordinates because a JWindow is placed on
                                             // the screen, not inside the frame.
                                             catpop.pack();
                                             Point show=new Point(0,button.getHeight());
                                             SwingUtilities.convertPointToScreen(show,button);
                                             catpop.setLocation(show);
                                             // Focus moves into the list so the focus listener
                                             // below can close the popup when the user clicks
                                             // anywhere else.
                                             catlist.requestFocus();
                                         }
                                     }
                                 });
        // Hides the popup whenever the button is added to or removed from a shown hierarchy, such
        // as when the stage panel is swapped. It keeps the popup under the button while its
        // ancestors move.
        button.addAncestorListener(new AncestorListener() {
                                       public void ancestorAdded(AncestorEvent e) {
                                           catlist.clearSelection();
                                           catpop.setVisible(false);
                                       }
                                       public void ancestorMoved(AncestorEvent e) {
                                           if(catpop.isVisible()) {
                                               Point show=new Point(0,button.getHeight());
                                               SwingUtilities.convertPointToScreen(show,button);
                                               catpop.setLocation(show);
                                           }
                                       }
                                       public void ancestorRemoved(AncestorEvent e) {
                                           catlist.clearSelection();
                                           catpop.setVisible(false);
                                       }
                                   });

        catlist.addFocusListener(new FocusAdapter() {
                                     public void focusLost(FocusEvent e) {
                                         // Losing focus to the button is ignored. Otherwise the
                                         // popup would hide first, and the button's action would
                                         // then find it invisible and open it again instead of
                                         // closing it.
                                         if(e.getOppositeComponent()==button) return;
                                         catlist.clearSelection(); // Avoid selected value messages
                                         catpop.setVisible(false);
                                     }
                                 });

        return button;
    }

    /**
     * Copies one jar entry to extractfile, overwriting it. Entries whose name ends in .jar are
     * first tried as Pack200 streams and unpacked into a JAR. Any other content, including a plain
     * zip beginning with "PK", is copied byte for byte. Both streams are closed in the finally
     * block, and close errors are ignored.
     */
    public void extractFile(ZipEntry zipentry,File extractfile) throws IOException {
        boolean decompress=true;
        OutputStream out=null;
        InputStream in=null;
        try {
            in=new BufferedInputStream(appjar.getInputStream(zipentry));
            out=new BufferedOutputStream(new FileOutputStream(extractfile));

            if(zipentry.getName().toLowerCase().endsWith(".jar")) {
                // Marks the entry start so that the two-byte probe and a failed unpack attempt can
                // be rewound with reset before the raw copy.
                in.mark(1024);
                // Closing jos also closes out. On the raw-copy path jos stays unused, and out is
                // closed in the finally block instead.
                JarOutputStream jos=new JarOutputStream(out);

                // Return a JAR file from the compressed stream
                try {
                    // A plain jar is no Pack200 stream: the unpacker would rewrite it without its manifest
                    if(in.read()=='P'&&in.read()=='K') throw new IOException();
                    in.reset();
                    // The unpacker unwraps a FilterInputStream by reflection, which Java 17 refuses
                    Pack200.newUnpacker().unpack(Channels.newInputStream(Channels.newChannel(in)),jos);
                    // Clearing the flag skips the raw copy, so a packed entry is written only in
                    // its unpacked form.
                    decompress=false;
                    jos.close();
                } catch(Exception e) {
                    // Not a compressed stream
                    in.reset();
                } catch(Throwable t) {
                    // Some possible UnsatisfiedLinkErrors
                }
            }

            // Raw file copy
            if(decompress) {
                // Copies one byte at a time. Both streams are buffered, so most reads and writes
                // touch only the buffers.
                int in_byte=in.read();
                while(in_byte!=-1) {
                    out.write(in_byte);
                    in_byte=in.read();
                }
            }
        } finally {
            if(out!=null) {
                try {
                    out.close();
                } catch(Exception ex) {
                }
            }
            if(in!=null) {
                try {
                    in.close();
                } catch(Exception ex) {
                }
            }
        }
    }

    /**
     * Extracts the jar entry respath to a new temporary file that keeps the entry's extension. For
     * example, "lib/helper.dll" gives "helper<random>.dll". Without a dot the suffix stays null,
     * which File.createTempFile turns into ".tmp". Returns null when the entry cannot be
     * extracted.
     */
    public File extractTempFile(String respath,boolean deleteonexit) {
        File tf=null;

        // Copy the file to a temporary file
        try {
            String name=new File(respath).getName();
            int i=name.lastIndexOf(".");
            String base=null;
            String ext=null;
            if(i!=-1) {
                base=name.substring(0,i);
                ext=name.substring(i);
            } else base=name;
            tf=File.createTempFile(base,ext);
            extractFile(appjar.getEntry(respath),tf);
        } catch(IOException ioe) {
            // Removes the empty temporary file created before the extraction failed, so no stray
            // file is left behind.
            if(tf!=null) tf.delete();
            return null;
        }

        if(deleteonexit) {
            // Remove when program exits
            tf.deleteOnExit();
            // On Windows, WinUtils.deleteOnExit is used in addition to File.deleteOnExit. Any
            // failure there, including linkage errors, is ignored.
            if(di.os==DesktopIntegration.WINDOWS) {
                // Use a more firm approach to deleting the file on windows platforms
                try {
                    WinUtils.deleteOnExit(tf);
                } catch(Throwable t) {
                }
            }
        }

        return tf;
    }

    /**
     * Runs command and returns every line of its standard output, followed by the exit code as an
     * Integer, so the last element is always the exit code. Blocks until the process ends. Its
     * error output is discarded, so it cannot fill up and stall the process.
     */
    public Object[] executeCommand(String command[]) throws Exception {
        int i;
        Process p=new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        ArrayList<Object> output=new ArrayList<Object>();
        BufferedReader inp=null;
        try {
            inp=new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            // Standard output is read to its end before waitFor. This way the process never blocks
            // on a full output pipe while this thread waits for it to exit.
            while((line=inp.readLine())!=null) {
                output.add(line);
            }
            i=p.waitFor();
            output.add(Integer.valueOf(i));
        } finally {
            try {
                inp.close();
            } catch(Exception e) {
            }
        }
        return output.toArray();
    }

    /**
     * Same as the array form, but this single string is split into arguments on
     * whitespace, so an argument containing spaces cannot be passed this way.
     */
    public Object[] executeCommand(String command) throws Exception {
        // Example: "  ls -l /tmp " trims to "ls -l /tmp" and splits into ls, -l and /tmp. Trimming
        // first keeps a leading empty argument out of the array.
        return executeCommand(command.trim().split("\\s+"));
    }

    /**
     * Implementations return null until a directory is chosen, and canonizeString then leaves the
     * installation placeholder untouched.
     */
    public abstract String getInstallationDirectory();
    public abstract void setInstallationDirectory(String instdir);

    /**
     * Plain accessors for selmenufolder. createLink and createAssociation prefer a value stored
     * here over computing one with canonizeMenuFolder.
     */
    public String getMenuFolder() {
        return selmenufolder;
    }

    public void setMenuFolder(String value) {
        selmenufolder=value;
    }

    /**
     * os is a decimal bit mask. Empty, zero or non-numeric values mean any system. Otherwise the
     * entry applies when every bit of di.os is set in it, so "3" matches di.os 1 or 2, but "2"
     * does not match 1. The second test accepts entries whose mask, ANDed with di.unix, equals ALLUNIX.
     */
    protected boolean isOSCompatible(String os) {
        int intos=0;
        try {
            // A missing, empty or non-numeric attribute leaves intos at 0, which skips both tests
            // and returns true.
            intos=Integer.parseInt(os);
        } catch(Exception e) {
        }

        if(intos!=0) {
            // Operating system specific installation instruction
            // check compatibility, exit when compatible

            // Launch the installation if this os is found
            if(di.os!=0&&(intos&di.os)==di.os) {
                // Reached only when di.os is nonzero. With an unknown system (0), the AND would
                // equal di.os for every mask and match everything.
                return true;
            } else if((intos&di.unix)==DesktopIntegration.ALLUNIX) {
                // Data meant for xdg compliant UNIX systems
                return true;
            } else return false; // Unsupported operating system
        }

        return true;
    }

    /**
     * Loads the install script and sets up shared state, returning false after reporting an error
     * through abort. di is created before the group loop because isOSCompatible reads di.os. The
     * lookups of installfiles, custommessages, listenerclass, lookandfeelclass and name take
     * item(0) and cast, so a script lacking one of them ends in the catch block.
     */
    protected boolean init() {
        InputStream gwstream=null;
        try {
            // Locate the GlassWorks embedded file
            // Get a handler on the application file
            File instjarfile=SolleNixUtils.getClassLocation(getClass());
            appjar=new JarFile(instjarfile);
            ZipEntry gwzip=appjar.getEntry("gwscript");
            if(gwzip!=null) {
                gwstream=appjar.getInputStream(gwzip);
            } else {
                // Fall back to a gwscript file next to the application file
                gwstream=new BufferedInputStream(new FileInputStream(new File(instjarfile.getParentFile(),"gwscript")));
            }

            // Load the xml document
            xmldata=DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(gwstream);
            gwscript=xmldata.getDocumentElement();

            // Guarantees the container that addToInstallList and markAsInstalled append to, so
            // their item(0) lookups find an element.
            if(gwscript.getElementsByTagName("installedfileslist").getLength()==0) {
                // Add new nodes for installed files
                Element el=xmldata.createElement("installedfileslist");
                gwscript.appendChild(el);
            }

            // Create the desktop integration manager
            di=new DesktopIntegration(this);

            // Resolve operating-system dependent components
            NodeList groups=((Element)gwscript.getElementsByTagName("installfiles").item(0)).getElementsByTagName("group");
            // Groups for other systems are marked rather than removed. Each later loop over groups
            // therefore checks omitgroup="true" itself.
            for(int i=0;i<groups.getLength();i++) {
                Element curgroup=(Element)groups.item(i);
                if(!isOSCompatible(curgroup.getAttribute("groupos"))) {
                    curgroup.setAttribute("omitgroup","true");
                }
            }

            // Check if custom messages are defined in a resource bundle
            String custommessage=((Element)gwscript.getElementsByTagName("custommessages").item(0)).getAttribute("data");
            if(custommessage!=null&&custommessage.length()!=0) {
                customresourcemanager=new I18NManager(custommessage,null,null);
            }

            // Check if any listeners should be registered
            String listenerclassname=((Element)gwscript.getElementsByTagName("listenerclass").item(0)).getAttribute("data");
            if(listenerclassname!=null&&listenerclassname.length()!=0) {
                try {
                    // The class is loaded through the installer's own class loader. Any failure,
                    // including a missing public no-argument constructor, leaves listener null
                    // without a message.
                    Class<?> listenerclass=getClass().getClassLoader().loadClass(listenerclassname);
                    // Only register accessible classes
                    // and which implement the GWListener interface
                    if(Modifier.isPublic(listenerclass.getModifiers())&&GWListener.class.isAssignableFrom(listenerclass)) {
                        listener=(GWListener)listenerclass.newInstance();
                    }
                } catch(Exception e) {
                }
            }

            String lookandfeelclass=((Element)gwscript.getElementsByTagName("lookandfeelclass").item(0)).getAttribute("data");
            if(lookandfeelclass!=null&&lookandfeelclass.length()!=0) {
                try {
                    Class<?> lookandfeel=getClass().getClassLoader().loadClass(lookandfeelclass);
                    // A look and feel that fails to load or apply is ignored, and the current one
                    // stays in effect.
                    UIManager.setLookAndFeel((LookAndFeel)lookandfeel.newInstance());
                } catch(Exception e) {
                }
            }

            // Define folders for substitution
            setDefinedFolders();

            // Check for earlier installations
            id=InstallationData.getEntry(((Element)gwscript.getElementsByTagName("name").item(0)).getAttribute("data"),true);
            // The per-user store was checked first; only when it has no entry for this name is the
            // system store tried. So peruser starts true only for an earlier per-user
            // installation, and false both for a system one and for none.
            if(id==null) {
                id=InstallationData.getEntry(((Element)gwscript.getElementsByTagName("name").item(0)).getAttribute("data"),false);
                peruser=false; // Per System installation
            } else peruser=true; // Per User installation
            // Load default menu/desktop integration
            if(id!=null) {
                String menuok=id.get("createmenulinks");
                String desktopok=id.get("createdesktoplinks");
                // An empty or missing stored value means yes. Otherwise the stored string is
                // parsed, so anything other than "true" in any letter case means no.
                di.menuok=(menuok!=null&&menuok.length()>0)?Boolean.parseBoolean(menuok):true;
                di.desktopok=(desktopok!=null&&desktopok.length()>0)?Boolean.parseBoolean(desktopok):true;
            }
        } catch(Exception e) {
            // abort needs a parent for its dialog, and the real window does not exist yet. The
            // temporary frame is disposed if abort returns.
            if(!headless) gwframe=new JFrame();
            abort(e.getMessage());
            if(gwframe!=null) gwframe.dispose();
            return false;
        } finally {
            try {
                // gwstream is still null when the script could not be opened. The resulting
                // exception is swallowed here, like any close error.
                gwstream.close();
            } catch(Exception ex) {
            }
        }

        return true;
    }

    /**
     * Returns a checkbox bound to peruser. It is disabled when an earlier per-user installation
     * exists and alwaysselectable is true. Each toggle reloads id from the store matching the new
     * choice, so id becomes null when that store has no entry for this product.
     */
    protected JCheckBox getPerUserOption(boolean alwaysselectable) {
        final JCheckBox peruseroption=new JCheckBox(resourcemanager.getString("peruser"),peruser);
        if(id!=null&&peruser&&alwaysselectable) {
            peruseroption.setEnabled(false);
        }
        peruseroption.addItemListener(new ItemListener() {
                                          public void itemStateChanged(ItemEvent e) {
                                              peruser=e.getStateChange()==ItemEvent.SELECTED;
                                              id=InstallationData.getEntry(((Element)gwscript.getElementsByTagName("name").item(0)).getAttribute("data"),peruser);
                                          }
                                      });
        return peruseroption;
    }

    protected abstract String getWelcomeText();

    /**
     * Builds a combo box of language actions. Choosing one runs that action, copies
     * resourcemanager's selected locale to the custom bundle so both stay in step, and relabels
     * each text this class owns. back, next, exit and gwframe must already exist when a selection
     * is made.
     */
    protected Component getLanguageSelector(final String stagename,final JLabel l,final JCheckBox peruseroption,Action[] languages) {
        // Create the language display for the message box
        final JLabel language=new JLabel(resourcemanager.getString("sellanguage"));
        final JComboBox languageselector=new JComboBox(languages);
        languageselector.addActionListener(new ActionListener() {
                                               public void actionPerformed(ActionEvent e) {
                                                   // Show the selected language
                                                   ((Action)languageselector.getSelectedItem()).actionPerformed(e);
                                                   if(customresourcemanager!=null) customresourcemanager.setSelectedLocale(resourcemanager.getSelectedLocale());
                                                   // Update the message displays to the current locale
                                                   l.setText(getStageLabel(stagename,getWelcomeText()));
                                                   language.setText(resourcemanager.getString("sellanguage"));
                                                   peruseroption.setText(resourcemanager.getString("peruser"));
                                                   back.setText(resourcemanager.getString("back"));
                                                   next.setText(resourcemanager.getString("next"));
                                                   exit.setText(resourcemanager.getString("exit"));
                                                   // The title pattern gets name and version joined
                                                   // with no separator as its single argument; for
                                                   // example name "Foo" and version "1.2" give
                                                   // "Foo1.2".
                                                   gwframe.setTitle(resourcemanager.format("setuptitle",new String[] {((Element)gwscript.getElementsByTagName("name").item(0)).getAttribute("data")
                                                                                                                  +((Element)gwscript.getElementsByTagName("version").item(0)).getAttribute("data")})); // New locale pattern message
                                               }
                                           });

        JPanel languagepanel=new JPanel();
        languagepanel.add(language);
        languagepanel.add(languageselector);

        return languagepanel;
    }

    /**
     * Looks up stagescustom/<stagename> and its customtext attribute; a missing element or empty
     * text at any step yields defaultstagelabel. With a custom bundle the text is used as a key
     * into it; without one it is shown as written.
     */
    protected String getStageLabel(String stagename,String defaultstagelabel) {
        String customtext;
        Element stagelabels=(Element)gwscript.getElementsByTagName("stagescustom").item(0);
        if(stagelabels==null) return defaultstagelabel;
        Element customlabel=(Element)stagelabels.getElementsByTagName(stagename).item(0);
        if(customlabel==null) return defaultstagelabel;
        customtext=customlabel.getAttribute("customtext");
        if(customtext==null||customtext.length()==0) return defaultstagelabel;
        if(customresourcemanager!=null) {
            return customresourcemanager.getString(customtext); // Return the custom defined label
        } else {
            return customtext;
        }
    }

    /**
     * Must run before setCustomImage and the stage panels, which use gwframe and the empty border.
     * With DO_NOTHING_ON_CLOSE the window does not close itself, so closing depends on listeners
     * added elsewhere.
     */
    protected void createWindows(String title,Image icon) {
        empty=BorderFactory.createEmptyBorder(10,10,10,10);
        gwframe=new JFrame(title);
        gwframe.setIconImage(icon);
        gwframe.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        // Set the frame size
        String framesize=((Element)gwscript.getElementsByTagName("installersize").item(0)).getAttribute("data");
        if(framesize==null||framesize.length()==0) {
            gwframe.setSize(480,320);
        } else {
            // Accepts "w,h" or "w;h". "800,600" gives 800x600. "400,600" falls back to 480x320
            // because both sides must exceed the minimum. "800" has no separator, so
            // substring(0,-1) throws and the default is used.
            int i=framesize.indexOf(",");
            if(i==-1) i=framesize.indexOf(";"); // Fall back to a semicolon separator
            try {
                int w=Integer.parseInt(framesize.substring(0,i));
                int h=Integer.parseInt(framesize.substring(i+1));
                if(w>480&&h>320) gwframe.setSize(w,h);
                else gwframe.setSize(480,320);
            } catch(NumberFormatException|StringIndexOutOfBoundsException pe) {
                gwframe.setSize(480,320);
            }
        }

        // null centres the window on the screen.
        gwframe.setLocationRelativeTo(null);
    }

    /**
     * Adds a banner at the top of the frame. It is either an image from the logo element's data
     * resource path or, when data is absent, a text label styled by the logotext, logofont,
     * logocolor, logosize and logostyle attributes. An optional auxillaryimage resource goes on
     * the leading side.
     */
    protected void setCustomImage() {
        Element installerlogo=(Element)gwscript.getElementsByTagName("logo").item(0);
        // Only the attribute's presence picks the branch, so a present but empty data attribute
        // shows neither an image nor the text logo.
        if(installerlogo.hasAttribute("data")) {
            String imgloc=installerlogo.getAttribute("data");
            if(imgloc!=null&&imgloc.length()!=0) {
                try {
                    // Create the image
                    Image pic=Toolkit.getDefaultToolkit().getImage(getClass().getClassLoader().getResource(imgloc));
                    ImageIcon ii=new ImageIcon(pic);
                    JLabel setuplogo=new JLabel(ii);
                    setuplogo.setVerticalAlignment(JLabel.CENTER);
                    setuplogo.setHorizontalAlignment(JLabel.CENTER);
                    gwframe.getContentPane().add(setuplogo,BorderLayout.PAGE_START);
                } catch(Exception e) {
                }
            }
        } else {
            String logotext="GlassWorks Installer"; // Default installer text

            // Check for a logotext
            String customtext=installerlogo.getAttribute("logotext");
            if(customtext!=null&&customtext.length()!=0) logotext=customtext;

            // Create the the logo text
            JLabel textlogo=new JLabel(logotext);
            textlogo.setFont(textlogo.getFont().deriveFont(Font.PLAIN));

            // Check for a defined font
            String customfont=installerlogo.getAttribute("logofont");
            // Colour is a decimal RGB integer; for example "16711680" is 0xFF0000, pure red. A
            // non-numeric colour, size or style makes Integer.parseInt throw out of this method.
            int color=textlogo.getForeground().getRGB();
            String customcolor=installerlogo.getAttribute("logocolor");
            if(customcolor!=null&&customcolor.length()!=0) color=Integer.parseInt(customcolor);
            int size=12;
            String customsize=installerlogo.getAttribute("logosize");
            if(customsize!=null&&customsize.length()!=0) size=Integer.parseInt(customsize);
            // Style uses the Font constants: 0 plain, 1 bold, 2 italic, 3 bold and italic.
            int style=Font.PLAIN;
            String customstyle=installerlogo.getAttribute("logostyle");
            if(customstyle!=null&&customstyle.length()!=0) style=Integer.parseInt(customstyle);

            // Create the font
            textlogo.setFont(new Font(customfont,style,size));

            // Create the color
            textlogo.setForeground(new Color(color));

            textlogo.setVerticalAlignment(JLabel.CENTER);
            textlogo.setHorizontalAlignment(JLabel.CENTER);
            gwframe.getContentPane().add(textlogo,BorderLayout.PAGE_START);
        }

        // Requires an auxillaryimage element in the script. An empty data attribute adds no image,
        // and a failure while building it is ignored.
        String aux=((Element)gwscript.getElementsByTagName("auxillaryimage").item(0)).getAttribute("data");
        if(aux!=null&&aux.length()!=0) {
            try {
                // Create the image
                Image auxillary=Toolkit.getDefaultToolkit().getImage(getClass().getClassLoader().getResource(aux));
                ImageIcon auxsymbol=new ImageIcon(auxillary);
                JLabel auxlogo=new JLabel(auxsymbol);
                auxlogo.setVerticalAlignment(JLabel.TOP);
                gwframe.getContentPane().add(auxlogo,BorderLayout.LINE_START);
            } catch(Exception e) {
                // An error occured during the creation of the aux logo
                return;
            }
        }
    }

    /**
     * The three button setters ignore calls made before a subclass has created its buttons.
     */
    public void enableBack(boolean enable) {
        if(back!=null) back.setEnabled(enable);
    }

    public void enableNext(boolean enable) {
        if(next!=null) next.setEnabled(enable);
    }

    public void enableExit(boolean enable) {
        if(exit!=null) exit.setEnabled(enable);
    }

    /**
     * Runs the stagecommand entries under stagescustom/<stagename> in document order, skipping
     * those for other systems. Each runs to completion on the calling thread with its output
     * dropped, and a failure is ignored so the next command still runs. replacesep is false, so
     * slashes and backslashes in arguments stay as written.
     */
    protected void executeCommands(String stagename) {
        Element customcommands=(Element)gwscript.getElementsByTagName("stagescustom").item(0);
        if(customcommands==null) return;

        // Get the correct stage for customcommands
        Element stage=(Element)customcommands.getElementsByTagName(stagename).item(0);
        if(stage==null) return;

        // Retrieve the customcommands
        NodeList cmds=stage.getElementsByTagName("stagecommand");
        for(int i=0;i<cmds.getLength();i++) {
            // Execute this stage command
            try {
                Element cmd=(Element)cmds.item(i);
                if(isOSCompatible(cmd.getAttribute("commandos"))) executeCommand(canonizeString(cmd.getAttribute("commandstring"),false));
            } catch(Exception ex) {
            }
        }
    }

    /**
     * Builds the menu folder path and stores it as the current choice. With an empty menufolder it
     * returns the stored choice unless forcedefault is set; otherwise it uses the earlier
     * installation's folder, else the script default. A non-empty menufolder gets the default
     * appended: default "Suite/Tools" on Windows with "Games" gives "Games\Suite\Tools".
     */
    protected String canonizeMenuFolder(String menufolder,boolean forcedefault) {
        // Retrieve the default menu folder from the GlassWorks installer data
        String defaultmenu=((Element)gwscript.getElementsByTagName("menufolder").item(0)).getAttribute("data");
        // Both separator styles are normalised, so the script may write the default folder with
        // either.
        defaultmenu=defaultmenu.replace('/',File.separatorChar).replace('\\',File.separatorChar);
        String canonizedmenufolder=defaultmenu;
        if(menufolder==null||menufolder.length()==0) {
            // Return custom set menu folder if an entry exists
            if(!forcedefault&&getMenuFolder()!=null) {
                return getMenuFolder();
            } else {
                if(id!=null) {
                    // Resolve the entry of the earlier installation
                    canonizedmenufolder=id.getMenuFolder();
                    // The text "null" in any letter case is treated like a missing value, so the
                    // script default is used instead.
                    if(canonizedmenufolder==null||canonizedmenufolder.equalsIgnoreCase("null")||canonizedmenufolder.length()==0) canonizedmenufolder=defaultmenu;
                }
            }
        } else {
            if(!menufolder.endsWith(File.separator)) menufolder+=File.separator;
            canonizedmenufolder=menufolder+defaultmenu;
        }

        setMenuFolder(canonizedmenufolder);

        return canonizedmenufolder;
    }

    // Replace substitute character
    protected String canonizeString(String canonize) {
        return canonizeString(canonize,true);
    }

    /**
     * Expands placeholders in canonize. First IDs.definedfolders[0] becomes the installation
     * directory, then every definedfolders key is replaced by its path. HashMap order is
     * unspecified, so no key may contain another. With replacesep, both '/' and '\\' become
     * File.separatorChar, including inside the substituted paths.
     */
    protected String canonizeString(String canonize,boolean replacesep) {
        // Before the installation folder is chosen %inst% stays as written
        if(getInstallationDirectory()!=null) canonize=canonize.replace(IDs.definedfolders[0],getInstallationDirectory());

        // Replace the defined folder placeholders
        for(Map.Entry<String,String> ent:definedfolders.entrySet()) {
            canonize=canonize.replace(ent.getKey(),ent.getValue());
        }

        // Example on Windows: "lib/sub\a.jar" becomes "lib\sub\a.jar". On Unix the same input
        // becomes "lib/sub/a.jar".
        if(replacesep) {
            // Replace the File Separator Characters
            canonize=canonize.replace('/',File.separatorChar).replace('\\',File.separatorChar);
        }

        return canonize;
    }

    /**
     * Fills definedfolders with the Java home, the first extension directory and any
     * author-defined folders. Each author entry names a placeholder of the form %x% in data and a
     * static no-argument method in dirmethod. That method's result, turned into text with
     * toString, becomes the path.
     */
    public void setDefinedFolders() {
        // Retrieve some basic locations
        // folders known by java can be resolved through more basic properties
        definedfolders.put(IDs.definedfolders[1],System.getProperty("java.home"));
        // When java.ext.dirs is unset, <java.home>/lib/ext is used. A value holding several
        // directories keeps only the part before the first path separator.
        definedfolders.put(IDs.definedfolders[2],System.getProperty("java.ext.dirs",System.getProperty("java.home")+File.separator+"lib"+File.separator+"ext").split(File.pathSeparator)[0]);

        // Retrieve additional locations resolved by static methods
        Element userdefined=(Element)gwscript.getElementsByTagName("authorinstdir").item(0);
        if(userdefined!=null) {
            // getElementsByTagName searches descendants only, so these are the nested
            // authorinstdir entries, not the container itself.
            NodeList methods=userdefined.getElementsByTagName("authorinstdir");
            for(int i=0;i<methods.getLength();i++) {
                Element method=(Element)methods.item(i);
                String foldername=method.getAttribute("data");
                // The length check rejects "%" and "%%", and only names wrapped in percent signs
                // are used.
                if(foldername.length()>2&&foldername.startsWith("%")&&foldername.endsWith("%")) {
                    String methodc=method.getAttribute("dirmethod");
                    // Strip the call parentheses
                    if(methodc.endsWith("()")) methodc=methodc.substring(0,methodc.length()-2);

                    // Find the start of the sought method
                    int dotseek=methodc.indexOf(".");
                    Class<?> target=null;
                    while(dotseek!=-1) {
                        try {
                            target=Class.forName(methodc.substring(0,dotseek),true,getClass().getClassLoader());
                            Method sought=target.getMethod(methodc.substring(dotseek+1));
                            // invoke with no target works only for a static method; an instance
                            // method throws and is ignored like any other failure. A null result
                            // also throws on toString and leaves the placeholder unset.
                            definedfolders.put(foldername,sought.invoke(null,(Object[])null).toString());
                        } catch(Throwable ex) {
                            // Unable to load the specified class or it is not accessible
                        }
                        dotseek=methodc.indexOf(".",dotseek+1);
                    }
                }
            }
        }
    }

    /**
     * Creates the chosen links, associations and startup items for each installation file in
     * non-omitted groups. On XDG systems it then writes the collected MIME and menu definitions
     * and refreshes the desktop databases, and finally adds a setup link. startpos and astartpos
     * come from DesktopIntegration for the current peruser choice and are the first folder indices
     * tried.
     */
    public void createIntegration(final JLabel l,boolean performassociations,boolean performlinks,boolean performstartup) {
        int i,j,k;

        if(!di.desktopSupported()) return;

        // Create desktop and start menu links
        NodeList instgroups=((Element)gwscript.getElementsByTagName("installfiles").item(0)).getElementsByTagName("group");
        int startpos=di.getStartPosition(peruser);
        int astartpos=di.getAutostartPosition(peruser);
        MimeTypeSourceXML mimexml=null;
        // Generate mimedefinition file
        if(di.xdg) {
            try {
                // Create XML DOM document instance
                mimexml=new MimeTypeSourceXML();
            } catch(Exception e) {
            }
        }
        // Gathers each category named by links created below. It is used after the loop to write a
        // merged menu file holding only categories the current menu lacks.
        HashSet<String> gwcategories=new HashSet<String>(); // GlassWorks categories
        boolean hasassociated=false;
        boolean hascreatedlinks=false;
        for(i=0;i<instgroups.getLength();i++) {
            Element curgroup=(Element)instgroups.item(i);

            if(Boolean.parseBoolean(curgroup.getAttribute("omitgroup"))) continue;

            // Create the desktop and menu links at the same time
            NodeList groupfiles=curgroup.getElementsByTagName("installationfile");
            for(j=0;j<groupfiles.getLength();j++) {
                Element curfile=(Element)groupfiles.item(j);

                // Retrieve the installfile
                File onfile=null;
                // With installaspath, the file name after the last '/' is replaced:
                // "%d%/bin/tool.sh" with installaspath "run.sh" becomes "%d%/bin/run.sh". A path
                // without '/' stays unchanged.
                String path=curfile.getAttribute("installpath");
                String newname=curfile.getAttribute("installaspath");
                if(newname!=null&&newname.length()>0) {
                    // Add the new installation filename only
                    int l_pos=path.lastIndexOf("/");
                    if(l_pos>-1) path=path.substring(0,l_pos+1)+newname;
                }
                onfile=new File(canonizeString(path));

                // Maps the link arguments to the created launcher
                HashMap<String,File> linklauncher=new HashMap<String,File>();
                // linklauncher lets an association reuse the launcher made by the link with the
                // same arguments attribute. A later link with equal arguments replaces the earlier
                // mapping.
                if(performlinks) {
                    // Create the menulinks
                    NodeList menulinks=curfile.getElementsByTagName("link");
                    for(k=0;k<menulinks.getLength();k++) {
                        Element curlink=(Element)menulinks.item(k);

                        File onlink=null;
                        String linkname=onfile.getName();
                        // Link names use the text before the first dot, numbered from the second
                        // link on: for "run.sh" the links are named "run", "run1", "run2".
                        if(linkname.indexOf(".")!=-1) linkname=linkname.substring(0,linkname.indexOf("."));
                        if(k!=0) linkname=linkname+k; // Modify the linkname
                        onlink=createLink(l,onfile,curlink,linkname,startpos,gwcategories);
                        linklauncher.put(curlink.getAttribute("arguments"),onlink);
                        hascreatedlinks=true; // link files were created
                    }
                }
                // Create the mime associations
                if(performassociations) {
                    NodeList menumimes=curfile.getElementsByTagName("association");
                    for(k=0;k<menumimes.getLength();k++) {
                        Element curmime=(Element)menumimes.item(k);

                        // Map the mimetypes to the application
                        File matchinglauncher=null;
                        String linkname=onfile.getName();
                        if(linkname.indexOf(".")!=-1) linkname=linkname.substring(0,linkname.indexOf("."));
                        if(k!=0) linkname=linkname+k; // Modify the linkname
                        // null when no link had the same arguments, for example when links are not
                        // created in this call.
                        matchinglauncher=linklauncher.get(curmime.getAttribute("arguments"));
                        // Create the mime associations with the appropriate launcher
                        createAssociation(l,onfile,curmime,linkname,matchinglauncher,startpos,mimexml,null);
                        hasassociated=true;
                    }
                }
                if(performstartup) {
                    // Startup tasks at he end
                    NodeList startuplinks=curfile.getElementsByTagName("startup");
                    for(k=0;k<startuplinks.getLength();k++) {
                        Element curstartup=(Element)startuplinks.item(k);

                        // Startup names keep the full file name, extension included: "run.sh",
                        // then "run.sh1".
                        String linkname=onfile.getName();
                        if(k!=0) linkname=linkname+k; // Modify the linkname
                        createStartup(l,onfile,curstartup,linkname,astartpos);
                    }
                }
            }
        }

        if(di.xdg) {
            if(performassociations&&hasassociated) {
                // Perform only for created associations
                try {
                    // The first path is moved to the end and the others shift down one place, each
                    // kept only if it exists. For paths [A,B,C] with B and C present this gives
                    // [B,C,A]. The XML is saved in the first non-null slot from startpos, and
                    // later slots are tried only when saving fails.
                    String[] localmimelocation=XUtils.getXDGMimePath();
                    if(localmimelocation!=null&&localmimelocation.length>0) {
                        String[] existingmime=new String[localmimelocation.length];
                        for(i=0;i+1<localmimelocation.length;i++) {
                            File mf=new File(localmimelocation[i+1]);
                            if(mf.exists()) existingmime[i]=localmimelocation[i+1];
                        }
                        existingmime[existingmime.length-1]=localmimelocation[0];

                        // Save the mime definition in the first usable location
                        for(i=startpos;i<existingmime.length;i++) {
                            try {
                                if(existingmime[i]!=null) {
                                    File user_xdg_mime=new File(existingmime[i]);
                                    File mime_xml=new File(user_xdg_mime,"packages/"+((Element)gwscript.getElementsByTagName("name").item(0)).getAttribute("data")+".xml");
                                    // Create the container directory
                                    mime_xml.getParentFile().mkdirs();
                                    // Save the mime file
                                    mimexml.save(mime_xml);
                                    // Update the XDG mime database
                                    SharedMimeData.updateMimeDatabase(user_xdg_mime);
                                    if(mime_xml.exists()) addToInstallList(mime_xml);
                                    break;
                                }
                            } catch(Throwable t) {
                                // Continue with the next path
                            }
                        }
                    }
                } catch(Throwable t) {
                    // The libraries for xdg support of the installer were either not found or accessible
                }
            }

            if(performlinks&&hascreatedlinks) {
                // Perform for created links
                String menuname=((Element)gwscript.getElementsByTagName("name").item(0)).getAttribute("data")+".menu";
                // The current menu's categories are removed from gwcategories first, so only new
                // ones are written. If that lookup or anything else fails, the catch skips the
                // merged menu file entirely.
                try {
                    // Prevent the installation of redundant XML menu entries
                    gwcategories.removeAll(Arrays.asList(DesktopMenu.getCurrentMenu(new String[] { menuname }).getCategories()));
                    MenuXML menuxml=new MenuXML();
                    for(String cat:gwcategories) {
                        menuxml.addCategory(cat);
                    }
                    String[] mergemenufiles=XUtils.getXDGMenuPath();
                    if(mergemenufiles!=null&&mergemenufiles.length>0) {
                        String[] existingmenulocations=new String[mergemenufiles.length];
                        // Same rotation as for the MIME paths, but the search for a usable slot
                        // starts at astartpos.
                        for(i=0;i+1<mergemenufiles.length;i++) {
                            File mf=new File(mergemenufiles[i+1]);
                            if(mf.exists()) existingmenulocations[i]=mergemenufiles[i+1];
                        }
                        existingmenulocations[existingmenulocations.length-1]=mergemenufiles[0];

                        // Save the menu file in the first usable location
                        for(i=astartpos;i<existingmenulocations.length;i++) {
                            try {
                                if(existingmenulocations[i]!=null) {
                                    File user_xdg_menu=new File(existingmenulocations[i]);
                                    File menu_xml=new File(user_xdg_menu,"applications-merged/"+menuname);
                                    // Create the menu container directory
                                    menu_xml.getParentFile().mkdirs();
                                    // Save the used menufile
                                    menuxml.save(menu_xml);
                                    if(menu_xml.exists()) addToInstallList(menu_xml);
                                    break;
                                }
                            } catch(Throwable t) {
                                // Continue with the next path
                            }
                        }
                    }
                } catch(Throwable t) {
                    // The libraries for xdg support of the installer were either not found or accessible
                }
                // Update the desktop databases of the menu folders
                for(i=startpos;i<di.menufolders.length;i++) {
                    // Refreshes the desktop database in each menu folder from startpos on,
                    // ignoring each failure on its own.
                    try {
                        XUtils.updateDesktopDatabase(new File(di.menufolders[i]));
                    } catch(Throwable t) {
                        // The libraries for xdg support of the installer were either not found or accessible
                    }
                }
            }
        }

        // The setup link is made when menu links exist or when not on Windows. The three icon
        // variants are copied into the installation directory and recorded in the installed files
        // list.
        if(performlinks&&(hasMD()[0]||di.os!=DesktopIntegration.WINDOWS)) {
            // Create the setup links
            // Extract the setup icon files
            try {
                // Setup the icon in the application directory
                ZipEntry iconentry=appjar.getEntry("gwsetup.ico");
                // Each icon is written straight into the installation directory under its entry
                // name and recorded in the installed files list.
                File icon=new File(getInstallationDirectory(),iconentry.getName());
                extractFile(iconentry,icon);
                addToInstallList(icon);
                iconentry=appjar.getEntry("gwsetup.icns");
                icon=new File(getInstallationDirectory(),iconentry.getName());
                extractFile(iconentry,icon);
                addToInstallList(icon);
                iconentry=appjar.getEntry("gwsetup.png");
                icon=new File(getInstallationDirectory(),iconentry.getName());
                extractFile(iconentry,icon);
                addToInstallList(icon);
            } catch(IOException ioe) {
                // Possible write error
            }
            String appname=((Element)gwscript.getElementsByTagName("name").item(0)).getAttribute("data");
            // For a product named "Foo" the launcher name is "Foo_setup" and the target is
            // "Foo_setup.jar" in the installation directory.
            String launcherloc=appname+"_setup";
            String launchername=launcherloc+".jar";
            File setupjar=new File(getInstallationDirectory(),launchername);
            // Simulate a linkelement in the gwscript xml document
            Element linkelement=xmldata.createElement("link");
            // The link element is created but never attached to the document, so later loops over
            // link elements do not see it.
            linkelement.setAttribute("name",launcherloc); // Short link name
            linkelement.setAttribute("arguments",""); // No arguments
            linkelement.setAttribute("linkpath",launcherloc); // Short link path
            // The icon path has no extension and matches the base name of the three icon files
            // extracted above.
            linkelement.setAttribute("icon","%inst%/gwsetup"); // The icon set to the installation directory
            // Generate an additional category for the setup link
            linkelement.setAttribute("categories","System");
            linkelement.setAttribute("location","menu");
            // gwcategories is null here, so the System category is not added to the merged menu
            // file, which was written earlier in this method.
            createLink(l,setupjar,linkelement,launchername,startpos,null);
        }
    }

    /**
     * Records a file, and for a directory everything below it, in installedfileslist. Children
     * come before their directory, with subdirectories first, so each folder's contents precede
     * the folder itself. A path under the installation directory is recorded twice: relative to it
     * through markAsInstalled, then with its full path.
     */
    void addToInstallList(File toadd) {
        Element installedfileslist=(Element)gwscript.getElementsByTagName("installedfileslist").item(0);

        if(toadd.isDirectory()) {
            File[] children=toadd.listFiles();
            // Process all directories first
            Arrays.sort(children,FileUtils.getDirectoriesFirstComparator());
            for(int i=0;i<children.length;i++) {
                addToInstallList(children[i]);
            }
        }
        if(toadd.getPath().startsWith(getInstallationDirectory())) markAsInstalled(IDs.definedfolders[0],toadd,new File(getInstallationDirectory()),false,null,installedfileslist);
        Element installedfile=xmldata.createElement("installedfile");
        installedfile.setAttribute("data",toadd.getPath());
        installedfileslist.appendChild(installedfile);
    }

    /**
     * Appends an installedfile entry to cont. For the installation placeholder the path is stored
     * relative to referenceloc, for example "bin/run.sh" for "<dir>/bin/run.sh"; otherwise the
     * full path is kept. With useapp and a non-null app, the file is also collected into app
     * unless the earlier installation marks it as shared.
     */
    protected void markAsInstalled(String referencefolder,File fileref,File referenceloc,boolean useapp,ArrayList<File> app,Element cont) {
        String storeloc=fileref.getPath();
        if(referencefolder.startsWith(IDs.definedfolders[0])) {
            // Use a relative path to the installation directory
            storeloc=SolleNixUtils.getRelativePath(referenceloc,fileref);
        }
        Element installedfile=xmldata.createElement("installedfile");
        installedfile.setAttribute("data",storeloc);
        cont.appendChild(installedfile);

        // Store the files for which the application is responsible
        // shared files are not exclusively for this application
        if(useapp&&app!=null) {
            if(id==null||!id.isFileShared(fileref)) app.add(fileref);
        }
    }

    // Utility method to detect the method used to open a file
    String getOpenCommand(File toopen) {
        // Retrieve every extension
        String[] extensions=SolleNixUtils.extractExtensions(toopen.getName());

        // Set custom commands for certain extensions inside of the setup data (default none)
        NodeList opencmds=gwscript.getElementsByTagName("opencommands");
        // Finds a script-defined command for opening the file. opencommands holds extensions
        // elements, each with a data extension and nested opencommands alternatives. The tag
        // search also returns those nested alternatives, but item(0) is the outermost because
        // results come in document order. The first OS-compatible alternative of the first
        // matching extension wins; otherwise null is returned.
        if(opencmds.getLength()>0) {
            // Create the mapping for the additional commands
            NodeList cmdext=((Element)opencmds.item(0)).getElementsByTagName("extensions");
            for(int i=0;i<extensions.length;i++) {
                for(int ii=0;ii<cmdext.getLength();ii++) {
                    Element ext=(Element)cmdext.item(ii);
                    String extdata=ext.getAttribute("data");
                    if(extensions[i].equalsIgnoreCase(extdata)) {
                        // Check the applicable opencommands for this extension
                        // The first matching instructions are used
                        NodeList extcmdalternat=ext.getElementsByTagName("opencommands");
                        for(int a=0;a<extcmdalternat.getLength();a++) {
                            Element alternative=(Element)extcmdalternat.item(a);
                            if(isOSCompatible(alternative.getAttribute("commandos"))) {
                                // Separators are replaced here, so slashes in the command become
                                // the platform separator.
                                return canonizeString(alternative.getAttribute("commandstring"));
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Creates the link according to the specified values
     * returns a File object of the correct launcher file
     */
    protected File createLink(final JLabel l,File onfile,final Element curlink,String linkname,int selposition,HashSet<String> gwcategories) {
        // A link meant for another system returns null before any folder is tried.
        if(!isOSCompatible(curlink.getAttribute("os"))) return null;

        // Evaluate the installation target
        try {
            File loctoinst=null;
            // On Windows and XDG systems, selposition indexes di.desktopfolders or di.menufolders.
            // An empty slot moves on to the next index, and running past the end returns null. On
            // other systems loctoinst stays null and DesktopIntegration decides the location.
            if(di.os==DesktopIntegration.WINDOWS||di.xdg) {
                if(curlink.getAttribute("location")!=null&&curlink.getAttribute("location").equals("desktop")) {
                    // Create a desktop link
                    if(!di.desktopok) return null;
                    // desktopok false, set by the user or by init from the earlier installation,
                    // skips desktop links entirely, as menuok does for menu links below.
                    if(di.desktopfolders==null||selposition>=di.desktopfolders.length) return null;
                    String loc=di.desktopfolders[selposition];
                    if(loc==null||loc.length()==0) return createLink(l,onfile,curlink,linkname,selposition+1,gwcategories); // Try the next possible location
                    loctoinst=new File(loc);
                } else {
                    // Create a menu link
                    if(!di.menuok) return null;
                    if(di.menufolders==null||selposition>=di.menufolders.length) return null;
                    String loc=di.menufolders[selposition];
                    if(loc==null||loc.length()==0) return createLink(l,onfile,curlink,linkname,selposition+1,gwcategories); // Try the next possible location
                    // Link the additional menufolder to the location
                    String storedmenufolder=getMenuFolder();
                    // Menu links go into a subfolder: the stored choice, or canonizeMenuFolder's
                    // result, which that call stores as a side effect.
                    if(storedmenufolder!=null) {
                        loctoinst=new File(loc,storedmenufolder);
                    } else {
                        loctoinst=new File(loc,canonizeMenuFolder(null,false));
                    }
                }
            }

            // Parse and create the link here
            String arguments=curlink.getAttribute("arguments");
            String name=curlink.getAttribute("name");
            String linkpath=curlink.getAttribute("linkpath");
            String icon=curlink.getAttribute("icon");
            String desc=curlink.getAttribute("description");
            String cats=curlink.getAttribute("categories");
            String usercats=curlink.getAttribute("usercategories");
            // Retrieve the dedicated open command
            String executecommand=getOpenCommand(onfile);

            // Place the category in the master category placeholder
            if(gwcategories!=null) {
                // Script and user categories are both split on ';' and merged into the set used
                // for the merged menu file.
                if(cats!=null&&cats.length()>0) gwcategories.addAll(Arrays.asList(cats.split(";")));
                if(usercats!=null&&usercats.length()>0) gwcategories.addAll(Arrays.asList(usercats.split(";")));
            }

            // Create the link here
            if(l!=null) SwingUtilities.invokeLater(new StatusUpdate(l,resourcemanager.getString("creatinglinks")));
            // The status text is posted through invokeLater, so the label changes on the event
            // dispatch thread whatever thread runs this. Only a link that exists afterwards is
            // recorded in the installed files list.
            File createdlink=di.createLink(onfile,name,arguments,linkpath,icon,desc,cats,usercats,executecommand,(loctoinst!=null)?loctoinst.getPath():null,linkname);
            if(createdlink!=null&&createdlink.exists()) addToInstallList(createdlink);
            return createdlink;
        } catch(Throwable t) {
            // On Windows or on xdg systems, a failure moves on to the next location.
            // Elsewhere null is returned.
            if(di.os==DesktopIntegration.WINDOWS||di.xdg) {
                // Create the link in the next possible location
                return createLink(l,onfile,curlink,linkname,selposition+1,gwcategories);
            } else {
                return null;
            }
        }
    }

    /**
     * Returns each ';'-separated extension of the filetypes elements, sorted and without
     * duplicates; a null list gives an empty set. For example, "txt;log" and "log" give [log,
     * txt].
     */
    protected Set<String> getExtensions(NodeList filetypes) {
        SortedSet<String> extensions=new TreeSet<String>();

        if(filetypes==null) return extensions;

        // Get the selected extensions
        for(int i=0;i<filetypes.getLength();i++) {
            Element filetype=(Element)filetypes.item(i);
            // Handle all extensions seperated by ";"
            extensions.addAll(Arrays.asList(filetype.getAttribute("extensions").split(";")));
        }

        return extensions;
    }

    /**
     * Adds each filetypes element's mimetype to mimetypes, or, when it has none, its raw
     * extensions without a dot.
     */
    protected void getMimeTypes(NodeList filetypes,Set<String> mimetypes) {
        for(int i=0;i<filetypes.getLength();i++) {
            String mimetype=((Element)filetypes.item(i)).getAttribute("mimetype");
            String extensions=((Element)filetypes.item(i)).getAttribute("extensions");
            if(mimetype!=null&&mimetype.length()>0) {
                mimetypes.add(mimetype);
            } else if(extensions!=null&&extensions.length()>0) {
                mimetypes.addAll(Arrays.asList(extensions.split(";")));
            }
        }
    }

    /**
     * Runs the per-element overload for each filetypes element and returns the accumulated
     * "type;type;" list, or "" when there are none.
     */
    protected String processMimeData(MimeTypeSourceXML mimesource,NodeList filetypes,String[] ignoretypes) {
        StringBuffer mimedata=new StringBuffer();

        if(filetypes==null||filetypes.getLength()==0) return mimedata.toString();

        for(int i=0;i<filetypes.getLength();i++) {
            processMimeData(mimesource,(Element)filetypes.item(i),ignoretypes,mimedata);
        }

        return mimedata.toString();
    }

    /**
     * For extensions without a declared mimetype, the first type SharedMimeData already knows is
     * reused. Otherwise "application/x-<ext>" is created, so "bar" becomes "application/x-bar"
     * with the glob "*.bar". Types the user deselected (a mimetype, or ".ext" for an extension
     * without one, as the association stage lists them) are left out.
     */
    protected void processMimeData(MimeTypeSourceXML mimesource,Element curtype,String[] ignoretypes,StringBuffer mimedata) {
        String mimetype=curtype.getAttribute("mimetype");
        String extensions=curtype.getAttribute("extensions");
        List<String> ignored=Arrays.asList(ignoretypes);
        if(mimetype!=null&&mimetype.length()>0) {
            if(ignored.contains(mimetype)) return;
            mimedata.append(mimetype+";");
            // Each extension becomes a glob rule on the declared type. Mimetype "text/x-foo" with
            // "foo;fo" adds "*.foo" and "*.fo" and appends "text/x-foo;".
            String[] extarr=extensions.split(";");
            Element mimenode=mimesource.getMimeTypeElement(mimetype);
            for(int i=0;i<extarr.length;i++) {
                mimesource.addMimeTypeGlobRule(mimenode,"*."+extarr[i]);
            }
            // Handle the additional data for the mime
            addExtraMimeData(mimesource,mimenode,curtype);
        } else if(extensions!=null&&extensions.length()>0) {
            // Generate new mimetypes for unhandled extensions as xdg
            String[] extarr=extensions.split(";");
            for(int i=0;i<extarr.length;i++) {
                // Deselected extensions are listed with a leading dot, so the check adds one
                // before looking.
                if(ignored.contains("."+extarr[i])) continue;
                // Use existing mimetypes
                String[] knownmime=SharedMimeData.getMimeType(extarr[i]);
                if(knownmime!=null&&knownmime.length>0) {
                    mimedata.append(knownmime[0]+";");
                    Element mimenode=mimesource.getMimeTypeElement(knownmime[0]);
                    mimesource.addMimeTypeGlobRule(mimenode,"*."+extarr[i]);
                    addExtraMimeData(mimesource,mimenode,curtype);
                } else {
                    // Generate a new custom mimetype
                    String mimetmp="application/x-"+extarr[i];
                    // Add the new mimetype reference
                    mimedata.append(mimetmp+";");
                    // Add the new type to the xml dom document
                    Element mimenode=mimesource.getMimeTypeElement(mimetmp);
                    mimesource.addMimeTypeGlobRule(mimenode,"*."+extarr[i]);
                    addExtraMimeData(mimesource,mimenode,curtype);
                }
            }
        }
    }

    /**
     * Copies the optional details of a filetypes element onto a MIME type node: magic rules,
     * ';'-separated aliases and parent types, comments and XML root rules. When one filetypes
     * element maps to several types, each type receives the same details.
     */
    protected void addExtraMimeData(MimeTypeSourceXML mimesource,Element mimenode,Element gwscriptdata) {
        // Append magic elements
        NodeList magics=gwscriptdata.getElementsByTagName("magic");
        for(int m=0;m<magics.getLength();m++) {
            addMagicData(mimesource,mimenode,(Element)magics.item(m));
        }

        // Append alias elements
        String aliases=gwscriptdata.getAttribute("alias");
        if(aliases!=null&&aliases.length()>0) {
            String[] aliasarr=aliases.split(";");
            for(int a=0;a<aliasarr.length;a++) {
                mimesource.addMimeTypeAlias(mimenode,aliasarr[a]);
            }
        }

        // Append subclassof elements
        String subclassof=gwscriptdata.getAttribute("subclassof");
        if(subclassof!=null&&subclassof.length()>0) {
            String[] subclassofarr=subclassof.split(";");
            for(int sco=0;sco<subclassofarr.length;sco++) {
                mimesource.addMimeTypeSubClassOf(mimenode,subclassofarr[sco]);
            }
        }

        // Append comment elements
        NodeList comments=gwscriptdata.getElementsByTagName("comment");
        for(int c=0;c<comments.getLength();c++) {
            addCommentData(mimesource,mimenode,(Element)comments.item(c));
        }

        // Append xml magics
        NodeList xmldata=gwscriptdata.getElementsByTagName("rootxml");
        for(int r=0;r<xmldata.getLength();r++) {
            addXMLData(mimesource,mimenode,(Element)xmldata.item(r));
        }
    }

    protected void addMagicData(MimeTypeSourceXML mimesource,Element mimenode,Element gmagic) {
        String priority=gmagic.getAttribute("priority");
        String type=gmagic.getAttribute("type");
        String offset=gmagic.getAttribute("offset");
        String value=gmagic.getAttribute("value");
        String mask=gmagic.getAttribute("mask");
        // A missing or non-numeric priority falls back to 50. The other magic attributes are
        // passed on as plain text.
        int magicpriority=50;
        try {
            magicpriority=Integer.parseInt(priority);
        } catch(Exception e) {
        }
        mimesource.addMimeTypeMagicRule(mimenode,magicpriority,type,offset,value,mask);
    }

    protected void addCommentData(MimeTypeSourceXML mimesource,Element mimenode,Element gcomment) {
        mimesource.addMimeTypeComment(mimenode,gcomment.getAttribute("language"),gcomment.getAttribute("comment"));
    }

    protected void addXMLData(MimeTypeSourceXML mimesource,Element mimenode,Element rootdata) {
        mimesource.addMimeTypeXMLRule(mimenode,rootdata.getAttribute("namespace"),rootdata.getAttribute("localname"));
    }

    /**
     * Creates one file association for onfile from an association element. omit and usercontext
     * hold the ';'-separated choices made on the association stage. On XDG systems selposition
     * indexes di.menufolders as in createLink, moving on past empty slots and failures.
     */
    protected void createAssociation(final JLabel l,File onfile,final Element curfile,String linkname,File matchinglauncher,int selposition,MimeTypeSourceXML mimesource,String preprocessedtypes) {
        if(!isOSCompatible(curfile.getAttribute("os"))) return;

        String arguments=curfile.getAttribute("arguments");
        String name=curfile.getAttribute("name");
        NodeList filetypes=curfile.getElementsByTagName("filetypes");
        String omittemp=curfile.getAttribute("omit");
        String[] omit;
        if(omittemp==null||omittemp.length()==0) {
            omit=new String[0];
        } else {
            omit=omittemp.split(";");
        }
        String usertemp=curfile.getAttribute("usercontext");
        String[] usercontext;
        if(usertemp==null||usertemp.length()==0) {
            usercontext=new String[0];
        } else {
            usercontext=usertemp.split(";");
        }
        String filetypedescription=curfile.getAttribute("filetypedescription");
        String description=curfile.getAttribute("description");
        String role=curfile.getAttribute("role");
        String icon=curfile.getAttribute("icon");
        // Retrieve the dedicated open command
        String opencommand=getOpenCommand(onfile);
        boolean context=Boolean.parseBoolean(curfile.getAttribute("context"));
        boolean mdiapp=Boolean.parseBoolean(curfile.getAttribute("mdiapp"));
        boolean urlcapable=Boolean.parseBoolean(curfile.getAttribute("urlcapable"));

        Set<String> extensions=getExtensions(filetypes);
        // Parsed file extensions
        String[] parsedtypes=new String[extensions.size()];
        // The sorted extension set becomes the parsedtypes array handed to DesktopIntegration,
        // independent of the omit choices, which are passed separately.
        extensions.toArray(parsedtypes);
        // Show the status
        if(l!=null) SwingUtilities.invokeLater(new StatusUpdate(l,resourcemanager.getString("creatingassociations")));

        try {
            // Determine the association location based on the xdg installation
            File loctoinst=null;
            if(di.xdg) {
                if(di.menufolders==null||selposition>=di.menufolders.length) return;
                String loc=di.menufolders[selposition];
                if(loc==null||loc.length()==0) {
                    // This retry passes null because no types have been processed yet for this
                    // element.
                    createAssociation(l,onfile,curfile,linkname,matchinglauncher,selposition+1,mimesource,null);
                    return; // Try the next possible location
                }
                // Link the additional menufolder to the location
                if(getMenuFolder()!=null) {
                    loctoinst=new File(loc,getMenuFolder());
                } else {
                    loctoinst=new File(loc,canonizeMenuFolder(null,false));
                }
            }
            String createloc=(loctoinst!=null)?loctoinst.getPath():null;

            // Process parsedtypes, apply appropriate extensions to the xml file
            if(preprocessedtypes==null&&di.xdg) {
                // Types are processed only on the first attempt. The retry in the catch passes the
                // result on, so a failed location does not add the same glob rules to mimesource
                // again.
                preprocessedtypes=processMimeData(mimesource,filetypes,omit);
            }
            File createdassociation=di.createAssociation(onfile,linkname,createloc,matchinglauncher,name,arguments,parsedtypes,preprocessedtypes,omit,filetypedescription,description,icon,opencommand,role,usercontext,context,mdiapp,urlcapable,peruser);
            if(createdassociation!=null&&createdassociation.exists()) addToInstallList(createdassociation);
        } catch(Throwable t) {
            // Only XDG systems retry. On others a failure leaves the association uncreated, with
            // no message.
            if(di.xdg) {
                // Create the association in the next possible location
                // reusing the already processed types
                createAssociation(l,onfile,curfile,linkname,matchinglauncher,selposition+1,mimesource,preprocessedtypes);
            }
        }
    }

    /**
     * Creates one autostart entry for onfile. The omit attribute toggled on the startup stage is
     * passed to DesktopIntegration rather than checked here. On XDG systems the entry goes into
     * di.autostartfolders[selposition], moving on past empty slots and failures.
     */
    protected void createStartup(final JLabel l,File onfile,final Element curstartup,String linkname,int selposition) {
        if(!isOSCompatible(curstartup.getAttribute("os"))) return;

        // Parse and create the startup item here
        String name=curstartup.getAttribute("name");
        String arguments=curstartup.getAttribute("arguments");
        // Retrieve the dedicated open command
        String opencommand=getOpenCommand(onfile);
        boolean omit=Boolean.parseBoolean(curstartup.getAttribute("omit"));

        // Show the status
        if(l!=null) SwingUtilities.invokeLater(new StatusUpdate(l,resourcemanager.getString("creatingstartup")));

        try {
            // Determine the autostart location based on the xdg installation
            File loctoinst=null;
            if(di.xdg) {
                if(di.autostartfolders==null||selposition>=di.autostartfolders.length) return;
                String loc=di.autostartfolders[selposition];
                if(loc==null||loc.length()==0) {
                    createStartup(l,onfile,curstartup,linkname,selposition+1);
                    return; // Try the next possible location
                }
                loctoinst=new File(loc);
            }
            String createloc=(loctoinst!=null)?loctoinst.getPath():null;
            File newlaunch=di.createStartup(onfile,name,arguments,linkname,createloc,opencommand,peruser,omit);
            if(newlaunch!=null&&newlaunch.exists()) addToInstallList(newlaunch);
        } catch(Throwable t) {
            if(di.xdg) {
                // Create the startup item in the next possible location
                createStartup(l,onfile,curstartup,linkname,selposition+1);
            }
        }
    }

    /**
     * Returns true as soon as any non-omitted group holds an element named integrationtype whose
     * os attribute matches this system. The search covers all descendants of an installationfile.
     */
    protected boolean hasIntegration(String integrationtype) {
        NodeList instgroups=((Element)gwscript.getElementsByTagName("installfiles").item(0)).getElementsByTagName("group");
        for(int i=0;i<instgroups.getLength();i++) {
            Element curgroup=(Element)instgroups.item(i);
            if(Boolean.parseBoolean(curgroup.getAttribute("omitgroup"))) continue;
            NodeList groupfiles=curgroup.getElementsByTagName("installationfile");
            for(int j=0;j<groupfiles.getLength();j++) {
                Element curfile=(Element)groupfiles.item(j);
                NodeList menulinks=curfile.getElementsByTagName(integrationtype);
                for(int k=0;k<menulinks.getLength();k++) {
                    Element curlink=(Element)menulinks.item(k);
                    if(!isOSCompatible(curlink.getAttribute("os"))) continue;
                    return true; // OS compatible entry found
                }
            }
        }

        return false;
    }

    /**
     * Returns {menu, desktop}: whether any OS-compatible link of a non-omitted group goes to the
     * menu or to the desktop. Any location other than "desktop", including none, counts as menu.
     * The scan stops once both are found.
     */
    protected boolean[] hasMD() {
        boolean menuFolder=false;
        boolean desktopFolder=false;
        NodeList instgroups=((Element)gwscript.getElementsByTagName("installfiles").item(0)).getElementsByTagName("group");
        for(int i=0;i<instgroups.getLength();i++) {
            Element curgroup=(Element)instgroups.item(i);
            if(Boolean.parseBoolean(curgroup.getAttribute("omitgroup"))) continue;
            NodeList groupfiles=curgroup.getElementsByTagName("installationfile");
            for(int j=0;j<groupfiles.getLength();j++) {
                Element curfile=(Element)groupfiles.item(j);
                NodeList menulinks=curfile.getElementsByTagName("link");
                for(int k=0;k<menulinks.getLength();k++) {
                    Element curlink=(Element)menulinks.item(k);
                    if(!isOSCompatible(curlink.getAttribute("os"))) continue;
                    if((curlink.getAttribute("location")!=null)&&curlink.getAttribute("location").equals("desktop")) {
                        desktopFolder=true;
                    } else {
                        // Default as a menu folder
                        menuFolder=true;
                    }
                    // Return as soon as both are true
                    if(menuFolder&&desktopFolder) return new boolean[] { menuFolder,desktopFolder };
                }
            }
        }

        return new boolean[] { menuFolder,desktopFolder };
    }

    //  Auxiliary console UI functions
    int showFileTypeSelection(Element curaction) {
        // Console toggle list for one association's file types. XDG systems show MIME types,
        // others show extensions with a dot. Choosing a number flips that type's omitted state
        // until the done entry is chosen or the input ends; then the omitted list is written back
        // as "a;b;". Returns the printed line count: header, entries, done entry and default hint.
        NodeList filetypes=curaction.getElementsByTagName("filetypes");
        Set<String> mimetypes=new TreeSet<String>();
        if(di.xdg) {
            getMimeTypes(filetypes,mimetypes);
        } else {
            Set<String> extensions=getExtensions(filetypes);
            if(extensions!=null&&extensions.size()!=0) mimetypes.addAll(extensions);
        }

        String[] tmparray=new String[mimetypes.size()];
        mimetypes.toArray(tmparray);

        // Add a simple dot prefix
        for(int i=0;i<tmparray.length;i++) {
            // Extensions get a dot so they match how omit lists them. Entries containing '/' are
            // MIME types and stay unchanged.
            if(tmparray[i].indexOf("/")==-1&&!tmparray[i].startsWith(".")) tmparray[i]="."+tmparray[i];
        }

        String opt_omit=curaction.getAttribute("omit");
        ArrayList<String> omitlist=new ArrayList<String>();
        if(opt_omit!=null&&opt_omit.length()!=0) omitlist.addAll(Arrays.asList(opt_omit.split(";")));

        while(true) {
            String[] mselectable=new String[tmparray.length+1];
            for(int i=0;i<tmparray.length;i++) {
                // Set the display header (active/disabled)
                if(omitlist.contains(tmparray[i])) {
                    mselectable[i]="  "+tmparray[i];
                } else {
                    // '*' marks types that will be associated; two spaces keep the names aligned
                    // for omitted ones.
                    mselectable[i]="* "+tmparray[i];
                }
            }
            mselectable[tmparray.length]=resourcemanager.getString("done");

            System.out.println(resourcemanager.getString("selectassociations"));
            // The done entry, at index tmparray.length, is also the answer for an empty line or
            // the end of input.
            int selidx=getInput(mselectable,tmparray.length);
            if(selidx==tmparray.length) break;

            // Apply the selection action
            if(omitlist.contains(tmparray[selidx])) {
                omitlist.remove(tmparray[selidx]);
            } else omitlist.add(tmparray[selidx]);
            // mselectable.length+2 covers the entries and done line plus the header and default
            // hint, so the next menu overwrites the old one. With two types that is 3 + 2 = 5
            // lines, and resetCursor moves up 6 to include the typed answer.
            resetCursor(mselectable.length+2);
        }

        StringBuilder linebuilder=new StringBuilder();
        for(String omitted:omitlist) {
            linebuilder.append(omitted+";");
        }
        curaction.setAttribute("omit",linebuilder.toString());

        // Number of printed lines
        return tmparray.length+3;
    }

    /**
     * Association stage. Returns null when nothing is to be associated or desktop support is
     * missing, and in headless mode after the console prompts. Otherwise it returns a panel with
     * the association list and a type table. Either way the choices land in each association
     * element's omit and usercontext attributes.
     */
    protected Component createAssociations() {
        if((!hasIntegration("association"))||!di.desktopSupported()) return null;

        // Stage commands run before the stage's panel is built or its prompts appear.
        executeCommands(IDs.stages[IDs.ASSOCIATIONS_STAGE]);

        if(headless) {
            ArrayList<Element> applications=new ArrayList<Element>();
            NodeList instgroups=((Element)gwscript.getElementsByTagName("installfiles").item(0)).getElementsByTagName("group");
            for(int i=0;i<instgroups.getLength();i++) {
                Element curgroup=(Element)instgroups.item(i);

                if(Boolean.parseBoolean(curgroup.getAttribute("omitgroup"))) continue;

                // Add the available associations from the program
                NodeList groupfiles=curgroup.getElementsByTagName("installationfile");
                for(int j=0;j<groupfiles.getLength();j++) {
                    Element curfile=(Element)groupfiles.item(j);

                    NodeList menuactions=curfile.getElementsByTagName("association");
                    for(int k=0;k<menuactions.getLength();k++) {
                        Element curaction=(Element)menuactions.item(k);
                        NodeList filetypes=curaction.getElementsByTagName("filetypes");
                        if(filetypes.getLength()>0) applications.add(curaction);
                    }
                }
            }

            // With several associations the user first picks one by name. With one, its types are
            // shown straight away.
            if(applications.size()>1) {
                while(true) {
                    String[] menuentries=new String[applications.size()+1]; // +1 for final done entry
                    for(int i=0;i<applications.size();i++) {
                        // Display the application name for this file action only
                        menuentries[i]=applications.get(i).getAttribute("name");
                    }
                    menuentries[applications.size()]=resourcemanager.getString("done");

                    // Execute the menu
                    System.out.println(resourcemanager.getString("hlfileaction"));
                    int selapp=getInput(menuentries,applications.size());
                    if(selapp==applications.size()) break;

                    // Clears the application menu, then clears the type list using the line count
                    // it returns.
                    resetCursor(menuentries.length+2);
                    resetCursor(showFileTypeSelection(applications.get(selapp)));
                }
            } else {
                showFileTypeSelection(applications.get(0));
            }

            return null;
        }

        // Create the Display Panel
        final JLabel l=new JLabel();
        String extdesc=resourcemanager.getString("selectassociations");
        l.setText(getStageLabel(IDs.stages[IDs.ASSOCIATIONS_STAGE],extdesc));

        Border raisedbevel=BorderFactory.createRaisedBevelBorder();
        Dimension maxsize=new Dimension(Integer.MAX_VALUE,0);
        final JLabel al=new JLabel(resourcemanager.getString("action"));
        al.setBorder(raisedbevel);
        // Bound the length
        al.setMaximumSize(maxsize);
        // Create the application selector
        final DefaultListModel appsmodel=new DefaultListModel();
        JList apps=new JList(appsmodel);
        apps.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        apps.setCellRenderer(new DefaultListCellRenderer() {
                                 public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                                     super.getListCellRendererComponent(list,value,index,isSelected,cellHasFocus);
                                     // List items are the association elements themselves, shown
                                     // by their name attribute.
                                     if(value instanceof Element) setText(((Element)value).getAttribute("name"));
                                     return this;
                                 }
                             });
        // Group the File Action selector in a scroll pane
        final JScrollPane appspane=new JScrollPane(apps);
        appspane.setAlignmentX(al.getAlignmentX());

        // Add the available associations from the program
        NodeList instgroups=((Element)gwscript.getElementsByTagName("installfiles").item(0)).getElementsByTagName("group");
        for(int i=0;i<instgroups.getLength();i++) {
            Element curgroup=(Element)instgroups.item(i);

            if(Boolean.parseBoolean(curgroup.getAttribute("omitgroup"))) continue;

            // Add the available associations from the program
            NodeList groupfiles=curgroup.getElementsByTagName("installationfile");
            for(int j=0;j<groupfiles.getLength();j++) {
                Element curfile=(Element)groupfiles.item(j);

                NodeList menuactions=curfile.getElementsByTagName("association");
                for(int k=0;k<menuactions.getLength();k++) {
                    Element curaction=(Element)menuactions.item(k);
                    NodeList filetypes=curaction.getElementsByTagName("filetypes");
                    if(filetypes.getLength()>0) appsmodel.addElement(curaction);
                }
            }
        }

        final MimeExtTableModel mimeexttable=new MimeExtTableModel();
        final JTable mimeexts=new JTable(mimeexttable);
        mimeexts.setShowGrid(false);
        mimeexts.setCellSelectionEnabled(false);
        for(int cnum=0;cnum<mimeexttable.getColumnCount();cnum++) {
            TableColumn curcol=mimeexts.getColumnModel().getColumn(cnum);
            switch(cnum) {
                // Narrow first column for the associate checkbox, wider ones for the type and
                // context columns.
                case 0: curcol.setPreferredWidth(20);
                    break;
                default: curcol.setPreferredWidth(200);
            }
        }

        // Group the file selector in a scroll pane
        final JScrollPane extspane=new JScrollPane(mimeexts);
        apps.addListSelectionListener(new ListSelectionListener() {
                                          public void valueChanged(ListSelectionEvent e) {
                                              // Each settled selection rebinds the table to that
                                              // element, and edits then go straight into it.
                                              if(e.getValueIsAdjusting()) return;
                                              // Update the mime types to display
                                              mimeexttable.setData((Element)apps.getSelectedValue());
                                          }
                                      });
        // Selecting the first entry fires the listener, so the table is filled before the panel is
        // shown.
        if(appsmodel.size()>0) apps.setSelectedIndex(0);

        // Create the content panel
        JPanel displaypanel=new JPanel(new BorderLayout());
        displaypanel.setBorder(empty);
        displaypanel.add(l,BorderLayout.PAGE_START);
        // Add the description and the mime types in a boxlayout
        Box applicationfiles=Box.createVerticalBox();
        applicationfiles.add(al);
        applicationfiles.add(appspane);
        // The selector list is shown only when there is more than one association to choose from.
        if(appsmodel.size()>1) {
            JSplitPane assignment=new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,true,applicationfiles,extspane);
            // Size the divider to 5 pixels
            assignment.setDividerSize(5);
            displaypanel.add(assignment,BorderLayout.CENTER);
        } else displaypanel.add(extspane,BorderLayout.CENTER);

        enableBack(true);
        enableNext(true);

        return displaypanel;
    }

    /**
     * Link stage. Returns null on macOS, without desktop support, when no link exists for
     * this system, and in headless mode after the console prompts.
     */
    protected Component createLinks() {
        final boolean[] installmd=hasMD();
        final boolean hasmenulinks=installmd[0];
        final boolean hasdesktoplinks=installmd[1];
        if((di.os==DesktopIntegration.MACOS)||(!di.desktopSupported())||!(hasmenulinks||hasdesktoplinks)) return null;
        executeCommands(IDs.stages[IDs.LINKS_STAGE]);

        if(headless) {
            // MENU LINKS
            if(hasmenulinks&&di.menufolders!=null) {
                System.out.println(resourcemanager.getString("menulinks"));
                // di.menuok takes the yes/no answer. The folder name is asked only off XDG, and an
                // empty answer or end of input keeps the folder printed here.
                di.menuok=getInput();
                if(di.menuok&&!di.xdg) {
                    System.out.print(resourcemanager.getString("menufolder"));
                    System.out.println(" "+canonizeMenuFolder(null,false));
                    String newvalue=getInputText();
                    if(newvalue!=null&&(newvalue.length()>0)) setMenuFolder(newvalue);
                }
            }

            // DESKTOP LINKS
            if(hasdesktoplinks&&di.desktopfolders!=null) {
                System.out.println(resourcemanager.getString("desktoplinks"));
                di.desktopok=getInput();
            }

            return null;
        }

        // Create the Display Panel
        final JLabel l=new JLabel();
        String extdesc=resourcemanager.getString("selectlinks");
        l.setText(getStageLabel(IDs.stages[IDs.LINKS_STAGE],extdesc));

        // Create the Folder Selection Components
        final JCheckBox menuloc=new JCheckBox(resourcemanager.getString("menulinks"),di.menuok);
        // Create a menufolder label
        final JLabel mf=new JLabel(resourcemanager.getString("menufolder"));
        // Starts with the stored choice or the computed default, which this call stores.
        final JTextField menufolder=new JTextField(canonizeMenuFolder(null,false));
        menufolder.addFocusListener(new FocusAdapter() {
                                        public void focusLost(FocusEvent e) {
                                            // Clearing the field restores the computed folder; any
                                            // other text becomes the stored choice.
                                            if(menufolder.getText().length()==0) {
                                                menufolder.setText(canonizeMenuFolder(null,false));
                                            } else setMenuFolder(menufolder.getText());
                                        }
                                    });
        final JButton reset=new JButton(resourcemanager.getString("reset"));
        reset.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent e) {
                                        // forcedefault skips the stored choice and goes back to
                                        // the earlier installation's folder or the script default.
                                        menufolder.setText(canonizeMenuFolder(null,true)); // Retrieve the default setting
                                    }
                                });

        final JLabel amf=new JLabel(resourcemanager.getString("availablemenufolders"));
        File[] menufoldertmp=new File[di.menufolders==null?0:di.menufolders.length];
        for(int i=0;i<menufoldertmp.length;i++) {
            menufoldertmp[i]=new File(di.menufolders[i]);
        }
        // Items are compared as lists of files by their first element: directories before files,
        // then by name ignoring case.
        Comparator fc=new Comparator() {
                                      public int compare(Object a,Object b) {
                                          File file1=((List<File>)a).get(0);
                                          File file2=((List<File>)b).get(0);
                                          if(file1.isDirectory()&&file2.isFile()) return -1;
                                          if(file1.isFile()&&file2.isDirectory()) return 1;
                                          return file1.getName().compareToIgnoreCase(file2.getName());
                                      }
                                  };

        final MergedFileList availablemenufolders=new MergedFileList(menufoldertmp,FileUtils.getDirectoryFilter(false),fc,true);
        availablemenufolders.addListSelectionListener(new ListSelectionListener() {
                                                          public void valueChanged(ListSelectionEvent e) {
                                                              if(e.getValueIsAdjusting()) return;
                                                              Object folder=availablemenufolders.getSelectedValue();
                                                              if(folder!=null) {
                                                                  // Choosing an existing folder nests the default
                                                                  // under it, so picking "Games" gives "Games", a
                                                                  // separator, then the default folder.
                                                                  menufolder.setText(canonizeMenuFolder(folder.toString(),false));
                                                              }
                                                          }
                                                      });
        final JScrollPane scrollfolders=new JScrollPane(availablemenufolders);

        // Additional category selectors
        final JTextField categories=new JTextField();
        final JComponent cats=getCategorySelector(resourcemanager.getString("categories"),gwframe,categories);

        // Create the application launchers selector
        final DefaultListModel applicationlaunchers=new DefaultListModel();
        JList applicationentries=new JList(applicationlaunchers);
        applicationentries.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        final JLabel al=new JLabel(resourcemanager.getString("applinks"));
        applicationentries.setCellRenderer(new DefaultListCellRenderer() {
                                               public Component getListCellRendererComponent(JList list,Object value,int index,boolean isSelected,boolean hasFocus) {
                                                   super.getListCellRendererComponent(list,value,index,isSelected,hasFocus);
                                                   if(value instanceof Element) setText(((Element)value).getAttribute("name"));
                                                   return this;
                                               }
                                           });
        applicationentries.addListSelectionListener(new ListSelectionListener() {
                                                        public void valueChanged(ListSelectionEvent e) {
                                                            if(e.getValueIsAdjusting()) return;
                                                            // Set the categories to the current selection
                                                            Element sel=(Element)applicationentries.getSelectedValue();
                                                            // Shows the selected link's user categories if set,
                                                            // otherwise its script categories. setText fires the
                                                            // document listener below, which copies the shown
                                                            // text into usercategories of that same element.
                                                            if(sel!=null) {
                                                                String usercats=sel.getAttribute("usercategories");
                                                                if(usercats!=null&&usercats.length()!=0) {
                                                                    categories.setText(usercats);
                                                                } else {
                                                                    categories.setText(sel.getAttribute("categories"));
                                                                }
                                                            } else categories.setText("");
                                                        }
                                                    });

        // Group the remaining selector in a scroll pane
        final JScrollPane applinks=new JScrollPane(applicationentries);

        // Add the available links from the program
        NodeList instgroups=((Element)gwscript.getElementsByTagName("installfiles").item(0)).getElementsByTagName("group");
        for(int i=0;i<instgroups.getLength();i++) {
            Element curgroup=(Element)instgroups.item(i);

            if(Boolean.parseBoolean(curgroup.getAttribute("omitgroup"))) continue;

            NodeList groupfiles=curgroup.getElementsByTagName("installationfile");
            for(int j=0;j<groupfiles.getLength();j++) {
                Element curfile=(Element)groupfiles.item(j);

                NodeList menulinks=curfile.getElementsByTagName("link");
                for(int k=0;k<menulinks.getLength();k++) {
                    Element curlink=(Element)menulinks.item(k);
                    // Each link element of non-omitted groups is listed, without an OS filter.
                    applicationlaunchers.addElement(curlink);
                }
            }
        }

        // Add a document listener to the category selector
        DocumentListener categorylistener=new DocumentListener() {
                                              public void changedUpdate(DocumentEvent e) {
                                                  updateData(e);
                                              }
                                              public void insertUpdate(DocumentEvent e) {
                                                  updateData(e);
                                              }
                                              public void removeUpdate(DocumentEvent e) {
                                                  updateData(e);
                                              }
                                              void updateData(DocumentEvent e) {
                                                  Element selectedelement=(Element)applicationentries.getSelectedValue();
                                                  // Each edit of the field is written straight into
                                                  // the selected link's usercategories, which
                                                  // createLink reads later.
                                                  if(selectedelement!=null) selectedelement.setAttribute("usercategories",categories.getText());
                                              }
                                          };
        categories.getDocument().addDocumentListener(categorylistener);

        // Add listener for state changes
        menuloc.addItemListener(new ItemListener() {
                                    // Enables or disables all menu controls together and stores
                                    // the choice in di.menuok for createLink.
                                    public void itemStateChanged(ItemEvent e) {
                                        boolean enable=false;
                                        if(e.getStateChange()==ItemEvent.SELECTED) enable=true;
                                        if(e.getStateChange()==ItemEvent.DESELECTED) enable=false;
                                        mf.setEnabled(enable);
                                        menufolder.setEnabled(enable);
                                        reset.setEnabled(enable);
                                        amf.setEnabled(enable);
                                        availablemenufolders.setEnabled(enable);
                                        scrollfolders.setEnabled(enable);
                                        scrollfolders.getVerticalScrollBar().setEnabled(enable);
                                        scrollfolders.getHorizontalScrollBar().setEnabled(enable);
                                        categories.setEnabled(enable);
                                        cats.setEnabled(enable);
                                        al.setEnabled(enable);
                                        applicationentries.setEnabled(enable);
                                        applinks.setEnabled(enable);
                                        applinks.getVerticalScrollBar().setEnabled(enable);
                                        applinks.getHorizontalScrollBar().setEnabled(enable);
                                        di.menuok=enable;
                                    }
                                });
        if(hasmenulinks&&di.menufolders!=null) {
            // Category selection only on xdg systems, menu folder selection otherwise
            categories.setVisible(di.xdg);
            // XDG systems get category editing; others get the menu folder editor.
            cats.setVisible(di.xdg);
            al.setVisible(di.xdg);
            applicationentries.setVisible(di.xdg);
            applinks.setVisible(di.xdg);
            mf.setVisible(!di.xdg);
            menufolder.setVisible(!di.xdg);
            reset.setVisible(!di.xdg);
            amf.setVisible(!di.xdg);
            scrollfolders.setVisible(!di.xdg);

            mf.setEnabled(di.menuok);
            menufolder.setEnabled(di.menuok);
            reset.setEnabled(di.menuok);
            amf.setEnabled(di.menuok);
            availablemenufolders.setEnabled(di.menuok);
            scrollfolders.setEnabled(di.menuok);
            scrollfolders.getVerticalScrollBar().setEnabled(di.menuok);
            scrollfolders.getHorizontalScrollBar().setEnabled(di.menuok);
            categories.setEnabled(di.menuok);
            cats.setEnabled(di.menuok);
            al.setEnabled(di.menuok);
            applicationentries.setEnabled(di.menuok);
            applinks.setEnabled(di.menuok);
            applinks.getVerticalScrollBar().setEnabled(di.menuok);
            applinks.getHorizontalScrollBar().setEnabled(di.menuok);
        } else {
            menuloc.setVisible(false);
            mf.setVisible(false);
            menufolder.setVisible(false);
            reset.setVisible(false);
            amf.setVisible(false);
            availablemenufolders.setVisible(false);
            scrollfolders.setVisible(false);
            categories.setVisible(false);
            cats.setVisible(false);
            al.setVisible(false);
            applicationentries.setVisible(false);
            applinks.setVisible(false);

            // With no menu links or no menu folders, the controls stay hidden and menu link
            // creation is switched off.
            di.menuok=false;
        }

        final JCheckBox desktoploc=new JCheckBox(resourcemanager.getString("desktoplinks"),di.desktopok);
        desktoploc.addItemListener(new ItemListener() {
                                       public void itemStateChanged(ItemEvent e) {
                                           if(e.getStateChange()==ItemEvent.SELECTED) di.desktopok=true;
                                           if(e.getStateChange()==ItemEvent.DESELECTED) di.desktopok=false;
                                       }
                                   });
        if(!hasdesktoplinks||di.desktopfolders==null) {
            desktoploc.setVisible(false);
            // Same for desktop links: the checkbox is hidden and desktopok is cleared.
            di.desktopok=false;
        }

        if(applicationlaunchers.size()>0) applicationentries.setSelectedIndex(0);

        // Create the desktop dialog and show the page
        GridBagLayout menulayout=new GridBagLayout();
        GridBagConstraints c=new GridBagConstraints();
        c.anchor=GridBagConstraints.LINE_START;
        // REMAINDER puts each of these components on a row of its own.
        c.gridwidth=GridBagConstraints.REMAINDER;
        menulayout.setConstraints(l,c);
        menulayout.setConstraints(menuloc,c);
        menulayout.setConstraints(mf,c);
        menulayout.setConstraints(reset,c);
        menulayout.setConstraints(cats,c);
        menulayout.setConstraints(amf,c);
        menulayout.setConstraints(al,c);
        menulayout.setConstraints(desktoploc,c);
        // Expand the boxes on resize action
        c.weightx=1;
        c.fill=GridBagConstraints.HORIZONTAL;
        c.weighty=1;
        c.fill=GridBagConstraints.BOTH;
        // scrollfolders and applinks take all spare space in both directions when the window
        // grows.
        menulayout.setConstraints(scrollfolders,c);
        menulayout.setConstraints(applinks,c);
        // RELATIVE leaves room for one more cell, so menufolder shares its row with reset, and
        // categories with the category button added right after it.
        c.gridwidth=GridBagConstraints.RELATIVE;
        c.weighty=0;
        c.fill=GridBagConstraints.HORIZONTAL;
        menulayout.setConstraints(menufolder,c);
        menulayout.setConstraints(categories,c);

        JPanel menupanel=new JPanel(menulayout);
        menupanel.setBorder(empty);
        menupanel.add(l);
        menupanel.add(menuloc);
        menupanel.add(mf);
        menupanel.add(menufolder);
        menupanel.add(reset);
        menupanel.add(categories);
        menupanel.add(cats);
        menupanel.add(amf);
        menupanel.add(scrollfolders);
        menupanel.add(al);
        menupanel.add(applinks);
        menupanel.add(desktoploc);

        enableBack(true);
        enableNext(true);

        return menupanel;
    }

    /**
     * Startup stage. Returns null on macOS, without desktop support or without a startup entry for
     * this system. Choices are stored as omit="true" or "false" on each startup element.
     */
    protected Component createStartup() {
        if((di.os==DesktopIntegration.MACOS)||(!di.desktopSupported())||(!hasIntegration("startup"))) return null;
        executeCommands(IDs.stages[IDs.STARTUP_STAGE]);

        if(headless) {
            ArrayList<Element> applications=new ArrayList<Element>();
            NodeList instgroups=((Element)gwscript.getElementsByTagName("installfiles").item(0)).getElementsByTagName("group");
            for(int i=0;i<instgroups.getLength();i++) {
                Element curgroup=(Element)instgroups.item(i);

                if(Boolean.parseBoolean(curgroup.getAttribute("omitgroup"))) continue;

                // Add the available startup items from the program
                NodeList groupfiles=curgroup.getElementsByTagName("installationfile");
                for(int j=0;j<groupfiles.getLength();j++) {
                    Element curfile=(Element)groupfiles.item(j);

                    NodeList menuactions=curfile.getElementsByTagName("startup");
                    for(int k=0;k<menuactions.getLength();k++) {
                        Element curaction=(Element)menuactions.item(k);
                        applications.add(curaction);
                    }
                }
            }

            String[] menuentries=new String[applications.size()+1]; // +1 for final done entry
            for(int i=0;i<applications.size();i++) {
                // Display the startup item name with its selection state
                Element eel=applications.get(i);
                // '*' marks items that will start. The entry for the toggled item is rebuilt after
                // each choice.
                menuentries[i]=Boolean.parseBoolean(eel.getAttribute("omit"))?"  "+eel.getAttribute("name"):"* "+eel.getAttribute("name");
            }
            menuentries[applications.size()]=resourcemanager.getString("done");

            while(true) {
                // Execute the menu
                System.out.println(resourcemanager.getString("selectstartup"));
                int selapp=getInput(menuentries,applications.size());
                if(selapp==applications.size()) break;

                Element el=applications.get(selapp);
                // A missing omit counts as false, so the first toggle writes "true".
                el.setAttribute("omit",String.valueOf(!Boolean.parseBoolean(el.getAttribute("omit"))));
                menuentries[selapp]=Boolean.parseBoolean(el.getAttribute("omit"))?"  "+el.getAttribute("name"):"* "+el.getAttribute("name");
                resetCursor(menuentries.length+2);
            }

            return null;
        }

        // Create the Display Panel
        final JLabel l=new JLabel();

        // Create the startup dialog and show the page
        l.setText(getStageLabel(IDs.stages[IDs.STARTUP_STAGE],resourcemanager.getString("selectstartup")));

        // Add the available startup items from the program to a scroll pane
        final Box stvisibles=Box.createVerticalBox();
        final JScrollPane startup=new JScrollPane(stvisibles);
        NodeList instgroups=((Element)gwscript.getElementsByTagName("installfiles").item(0)).getElementsByTagName("group");
        for(int i=0;i<instgroups.getLength();i++) {
            Element curgroup=(Element)instgroups.item(i);

            if(Boolean.parseBoolean(curgroup.getAttribute("omitgroup"))) continue;

            NodeList groupfiles=curgroup.getElementsByTagName("installationfile");
            for(int j=0;j<groupfiles.getLength();j++) {
                Element curfile=(Element)groupfiles.item(j);

                NodeList startuplinks=curfile.getElementsByTagName("startup");
                for(int k=0;k<startuplinks.getLength();k++) {
                    final Element startupitem=(Element)startuplinks.item(k);
                    // Ticked means not omitted. Each change writes the inverse into omit at once.
                    final JCheckBox startupchoice=new JCheckBox(startupitem.getAttribute("name"),!Boolean.parseBoolean(startupitem.getAttribute("omit")));
                    startupchoice.addItemListener(new ItemListener() {
                                                      public void itemStateChanged(ItemEvent e) {
                                                          startupitem.setAttribute("omit",String.valueOf(!startupchoice.isSelected()));
                                                      }
                                                  });
                    stvisibles.add(startupchoice);
                }
            }
        }

        // Create the content panel
        JPanel displaypanel=new JPanel(new BorderLayout());
        displaypanel.add(l,BorderLayout.PAGE_START);
        // Add the description and the startup application boxes
        displaypanel.add(startup);

        enableBack(true);
        enableNext(true);

        return displaypanel;
    }

    /**
     * Replaces the content pane's component at index 0 with gui in the centre, keeping it at index
     * 0 for the next call. A null gui, as returned by skipped stages, leaves the current view in
     * place.
     */
    public void setMainComponent(Component gui) {
        if(gui==null) return; // Do not set null components
        gwframe.getContentPane().remove(0);
        gwframe.getContentPane().add(gui,BorderLayout.CENTER,0);
        gwframe.validate();
    }

    /**
     * Yes/no prompt. Only an exact, case-sensitive match of the localized yes word returns true;
     * anything else, the end of input or a read error returns false.
     */
    public boolean getInput() {
        try {
            String positive=resourcemanager.getString("hly");
            String negative=resourcemanager.getString("hln");
            System.out.println(resourcemanager.format("hlbool",new String[] { positive,negative }));
            if(positive.equals(stdin.readLine())) return true;
        } catch(IOException ioe) {
            // An IOException occured
        }

        return false;
    }

    public int getInput(Object[] menuentries) {
        return getInput(menuentries,-1);
    }

    /**
     * Prints the entries numbered from 0 and reads a number. When targspos is not -1, an empty
     * line or the end of input returns targspos. Non-numeric or out-of-range input prints a
     * message and asks again.
     */
    public int getInput(Object[] menuentries,int targspos) {
        String optsel=null;

        for(int i=0;i<menuentries.length;i++) {
            System.out.println(i+" : "+menuentries[i].toString());
        }
        // Prints the default hint. This line is one of the two extra lines that callers count for
        // resetCursor.
        if(targspos!=-1) System.out.println(resourcemanager.format("hldefault",new String[] { String.valueOf(targspos) }));
        int selpos=targspos;
        try {
            while(true) {
                // Request an appropriate selection
                optsel=stdin.readLine();

                // Select the default item if an empty selection was made or the input ended
                if(optsel!=null&&(targspos==-1||optsel.length()!=0)) {
                    try {
                        int answer=Integer.parseInt(optsel);
                        if(answer>=0&&answer<menuentries.length) return answer;
                    } catch(NumberFormatException e) {
                    }
                    // Illegal selection made
                    System.out.println(resourcemanager.getString("hlinvalid"));
                } else return selpos;
            }
        } catch(IOException ioe) {
            // An IOException occured
        }

        return selpos;
    }

    /**
     * Prints a prompt and returns the next line, or null at the end of input or on a read error.
     */
    public String getInputText() {
        String newtext=null;

        try {
            System.out.println(resourcemanager.getString("hltext"));
            newtext=stdin.readLine();
        } catch(IOException ioe) {
            // Invalid entery
        }

        return newtext;
    }

    /**
     * Uses the ANSI sequences ESC[nA (move the cursor up n lines) and ESC[J (erase to the end of
     * the screen). resetCursor(5) sends ESC[6A, with one extra line for the echoed input. Skipped
     * on Windows.
     */
    protected void resetCursor(int lines) {
        if(di.os!=DesktopIntegration.WINDOWS) {
            // Move the terminal cursor up and clear the lines below
            System.out.print("\033["+(lines+1)+"A");
            System.out.print("\033[J");
        }
    }

    /**
     * Shows the message, or the localized generic error when it is null or empty, as an error
     * dialog or on the console, and then calls exit.
     */
    public void abort(String message) {
        if(message==null||message.length()==0) message=resourcemanager.getString("error");
        if(!headless) {
            final String em=message;
            // invokeAndWait may not be called on the event dispatch thread itself, hence the
            // direct call in the else branch. Off that thread, exit runs only after the dialog is
            // closed.
            if(!SwingUtilities.isEventDispatchThread()) {
                try {
                    SwingUtilities.invokeAndWait(new Runnable() {
                                                     public void run() {
                                                         JOptionPane.showMessageDialog(gwframe,em,resourcemanager.getString("installerror"),JOptionPane.ERROR_MESSAGE);
                                                     }
                                                 });
                } catch(InterruptedException|InvocationTargetException e) {
                }
            } else {
                JOptionPane.showMessageDialog(gwframe,em,resourcemanager.getString("installerror"),JOptionPane.ERROR_MESSAGE);
            }
        } else {
            System.out.println(message);
        }
        exit();
    }

    /**
     * Table model for the file types of one association element. Column 0 means associate and
     * column 1 shows the type. Column 2, present only on Windows, means context menu only.
     * Edits are written straight back into the element's "omit" and "usercontext" attributes.
     */
    class MimeExtTableModel extends AbstractTableModel {
        Element data;
        /**
         * Copied from the element's context attribute. When true, each non-omitted type shows as
         * context-only, and that column cannot be edited.
         */
        boolean contextonly;
        /**
         * Displayed types, sorted, with extensions prefixed by a dot; null when no element is
         * bound.
         */
        String[] mimeexts;
        String[] colnames;
        /**
         * Working copies of the omit and usercontext lists, written back as "a;b;" after each
         * edit.
         */
        ArrayList<String> omitsel;
        ArrayList<String> uco;

        /**
         * The column count depends on the system: the context-only column exists only on Windows.
         */
        MimeExtTableModel() {
            // Select the appropriate column names
            if(di.os==DesktopIntegration.WINDOWS) {
                // Additional column for context menu only entries
                colnames=new String[] { "",resourcemanager.getString("filetypes"),resourcemanager.getString("contextonly") };
            } else colnames=new String[] { "",resourcemanager.getString("filetypes") };

            omitsel=new ArrayList<String>();
            uco=new ArrayList<String>();
        }

        void setData(Element data) {
            this.data=data;
            // Clearing first drops the choices of the previously bound element.
            omitsel.clear();
            uco.clear();
            if(this.data==null) {
                mimeexts=null;
            } else {
                contextonly=Boolean.parseBoolean(this.data.getAttribute("context"));
                NodeList filetypes=this.data.getElementsByTagName("filetypes");
                Set<String> mimetypes=new TreeSet<String>();
                if(di.xdg) {
                    getMimeTypes(filetypes,mimetypes);
                } else {
                    Set<String> extensions=getExtensions(filetypes);
                    if(extensions!=null&&extensions.size()!=0) mimetypes.addAll(extensions);
                }
                mimeexts=new String[mimetypes.size()];
                mimetypes.toArray(mimeexts);

                // Add a simple dot prefix
                for(int i=0;i<mimeexts.length;i++) {
                    if(mimeexts[i].indexOf("/")==-1&&!mimeexts[i].startsWith(".")) mimeexts[i]="."+mimeexts[i];
                }

                // omitsel starts from the element's stored omit list, so earlier choices show as
                // unticked.
                String opt_omit=this.data.getAttribute("omit");
                if(opt_omit!=null&&opt_omit.length()!=0) omitsel.addAll(Arrays.asList(opt_omit.split(";")));

                String opt_uc=this.data.getAttribute("usercontext");
                if(opt_uc!=null&&opt_uc.length()!=0) uco.addAll(Arrays.asList(opt_uc.split(";")));
            }
            fireTableDataChanged();
        }

        /**
         * Boolean for columns 0 and 2 makes JTable draw them as checkboxes.
         */
        public Class<?> getColumnClass(int c) {
            switch(c) {
                case 0:
                case 2: return Boolean.class;
                default: return Object.class;
            }
        }

        public int getColumnCount() {
            return colnames.length;
        }

        public String getColumnName(int c) {
            return colnames[c];
        }

        public int getRowCount() {
            if(mimeexts!=null) return mimeexts.length;
            return 0;
        }

        public Object getValueAt(int r,int c) {
            if(mimeexts==null) return null;
            String curext=mimeexts[r];
            switch(c) {
                case 0: return !omitsel.contains(curext);
                case 1: return curext;
                case 2:
                    // Context menu is not relevant to omitted entries
                    if(omitsel.contains(curext)) return false;
                    // Context only display for all if the data requires it
                    // when omit is not applicable
                    if(contextonly) return true;
                    return uco.contains(curext);
                default: return null;
            }
        }

        public boolean isCellEditable(int r,int c) {
            switch(c) {
                case 0: return true;
                case 2:
                    if(mimeexts==null) return false;
                    String curext=mimeexts[r];
                    // Context-only can be edited only for associated types, and only when the
                    // element does not force it for all.
                    return !contextonly&&!omitsel.contains(curext);
                default: return false;
            }
        }

        public void setValueAt(Object value,int r,int c) {
            String curext=mimeexts[r];
            switch(c) {
                case 0:
                    // The omit list is rewritten in full after each change, so the attribute
                    // either is empty or ends with ';'.
                    if((Boolean)value) {
                        omitsel.remove(curext);
                    } else omitsel.add(curext);
                    // Update the omit list in the data
                    StringBuilder linebuilder=new StringBuilder();
                    for(String omitted:omitsel) {
                        linebuilder.append(omitted+";");
                    }
                    data.setAttribute("omit",linebuilder.toString());
                    // Update the contextonly checkbox
                    if(getColumnCount()>2) fireTableCellUpdated(r,2);
                    break;
                case 2:
                    if((Boolean)value) {
                        uco.add(curext);
                    } else uco.remove(curext);
                    // Update the usercontext list in the data
                    StringBuilder linebuilder2=new StringBuilder();
                    for(String omitted:uco) {
                        linebuilder2.append(omitted+";");
                    }
                    data.setAttribute("usercontext",linebuilder2.toString());
                    break;
            }
        }
    }

    /**
     * Called by abort after the error is shown; subclasses decide how the installer ends.
     */
    public abstract void exit();

    /**
     * Runnable for the event queue that advances a progress bar by value relative to its current
     * position: at 40, an update of 15 sets 55.
     */
    protected static class ProgressUpdate implements Runnable {
        JProgressBar p;
        int value;

        public ProgressUpdate(JProgressBar n_progress,int n_value) {
            p=n_progress;
            value=n_value;
        }

        public void run() {
            p.setValue(value+p.getValue());
        }
    }

    /**
     * Runnable for SwingUtilities.invokeLater that sets a label's text on the event dispatch
     * thread.
     */
    protected static class StatusUpdate implements Runnable {
        JLabel l;
        String value;

        public StatusUpdate(JLabel n_status,String n_value) {
            l=n_status;
            value=n_value;
        }

        public void run() {
            l.setText(value);
        }
    }
}
