/*
 * Runs setup for an installed program, either as a Swing window with Back, Next and Exit buttons
 * or as a console dialogue, offering file associations, menu and desktop links, startup entries,
 * items added through addMenuItem, and uninstallation. The setupstage field drives both modes.
 * createMenu resets it to the menu stage, and goForward moves from the menu to the chosen stage;
 * on the following step it applies that stage's integration and returns to the menu, and each
 * change is reported to the listener as a GWSetupEvent. Uninstalling deletes the files listed in
 * the gwscript document, removes emptied folders and system registrations, and blocks exit while
 * it runs. exit writes the script back and ends the JVM.
 */
package SolleNix.GlassWorks.setup;

import SolleNix.Custom.SolleNixUtils;
import SolleNix.Custom.I18NManager;
import SolleNix.Custom.X.SharedMimeData;
import SolleNix.Custom.win.WinUtils;
import SolleNix.GlassWorks.api.GWSetupEvent;
import SolleNix.GlassWorks.shared.DesktopIntegration;
import SolleNix.GlassWorks.shared.GWShared;
import SolleNix.GlassWorks.shared.IDs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GWSetup extends GWShared
{
	/**
	 * Window-mode custom entries; each radio button carries its stage id in the "id" client
	 * property, which the Next handler reads back.
	 */
	ArrayList<JRadioButton> menuitems;
	/**
	 * Console-mode custom entries, label to stage id; adding a label again replaces its earlier
	 * id.
	 */
	HashMap<String,Integer> hlmenuitems;
	/**
	 * Compared against the IDs constants throughout; while it equals UNINSTALL_SETUP, the Exit
	 * button and closing the window are both refused.
	 */
	int setupstage=0;
	/**
	 * True when started with -uninstall: removal runs at once on the calling thread and results go
	 * to standard output, even if a window could be shown.
	 */
	boolean uninstall;
	/**
	 * Folder holding the setup classes; relative paths in the installed files list are resolved
	 * against it.
	 */
	File appdir;
	GWSetup(boolean headless,boolean uninstall)
	{
		this.headless=headless;
		this.uninstall=uninstall;
		resourcemanager=new I18NManager("SolleNix/GlassWorks/shared/messages",null,null);
		// Only the collection for the current mode is created, matching the branch addMenuItem
		// takes on the same flag.
		if(headless)hlmenuitems=new HashMap<String,Integer>();
		else menuitems=new ArrayList<JRadioButton>();
		// When init fails the constructor stops here, so no menu, window or uninstall follows.
		if (!init())return;
		appdir=SolleNixUtils.getClassDirectory(this.getClass());
		if(id!=null && id.canWrite())id.setInstallationPath(appdir.getPath());
		String title=((Element)gwscript.getElementsByTagName("name")
			.item(0)).getAttribute("data")+
			((Element)gwscript.getElementsByTagName("version")
			.item(0)).getAttribute("data");
		// Console mode without uninstall enters createMenu, which blocks on input; uninstall mode
		// skips the menu and removes the program straight away.
		if(headless || uninstall)
		{
			if(headless && !uninstall)createMenu();
			if(uninstall)
			{
				if(listener!=null)
				{
					// Reported as a move from stage 0 to UNINSTALL_SETUP, since no menu was shown.
					GWSetupEvent gwse=new GWSetupEvent(this,false,IDs.UNINSTALL_SETUP,0);
					listener.setupStageChanged(gwse);
				}
				uninstallApp(null,null);
			}
		}
		else
		{
			Image icon=Toolkit.getDefaultToolkit().createImage(this.getClass().getClassLoader().getResource("SolleNix/GlassWorks/setup/gwsetup.png"));
			createWindows(resourcemanager.format("setuptitle",new String[]{title}),icon);
			setCustomImage();
			back=new JButton(resourcemanager.getString("back"));
			next=new JButton(resourcemanager.getString("next"));
			exit=new JButton(resourcemanager.getString("exit"));
			back.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent ae)
				{
					// Back only rebuilds the menu when some other stage is showing.
					if(setupstage!=IDs.MENU_SETUP){;
						setMainComponent(createMenu());
					}
				};
			});
			next.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent ae)
				{
					int newsetupstage=0;
					if(setupstage==IDs.MENU_SETUP)
					{
						// Component 0 of the content pane is the menu panel; the selected radio
						// button's id becomes the next stage, or 0 when none is selected.
						Component[] comp=((Container)gwframe.getContentPane().getComponent(0)).getComponents();
						for(int i=0;i<comp.length;i++)
						{
							if(comp[i] instanceof JRadioButton && ((JRadioButton)comp[i]).isSelected())
								newsetupstage=(Integer)(((JRadioButton)comp[i]).getClientProperty("id"));
						}
					}
					// Outside the menu stage the 0 is ignored and goForward acts on the current
					// stage.
					goForward(newsetupstage);
				};
			});
			exit.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent ae)
				{
					// Ignored while uninstalling so the process cannot end mid-removal; once
					// removal finishes the stage is UNINSTALL_EXIT and exit works.
					if(setupstage!=IDs.UNINSTALL_SETUP){
						exit();
					}
				};
			});
			JPanel buttonpanel=new JPanel(new FlowLayout(FlowLayout.RIGHT,20,10));
			buttonpanel.add(back);
			buttonpanel.add(next);
			buttonpanel.add(exit);
			gwframe.addWindowListener(new WindowAdapter(){
				public void windowClosing(WindowEvent we)
				{
					if(setupstage!=IDs.UNINSTALL_SETUP){
						exit();
					}
				};
			});
			// Index 0 keeps the menu first in the content pane, where the Next handler looks for
			// it.
			gwframe.getContentPane().add(createMenu(),BorderLayout.CENTER,0);
			gwframe.getContentPane().add(buttonpanel,BorderLayout.PAGE_END);
			gwframe.setVisible(true);
		}
	}
	/**
	 * Acts on the stage being left, not on the argument: from the menu it enters the chosen stage
	 * and builds its component, and from an integration stage it applies that integration and
	 * returns to the menu. The argument is read only in the menu case.
	 */
	void goForward(int newsetupstage)
	{
		switch(setupstage)
		{
			case IDs.UNINSTALL_EXIT:
			case IDs.UNINSTALL_SETUP:
			break;
			case IDs.MENU_SETUP:
				{
					boolean cancelled=false;
					setupstage=newsetupstage;
					Component c=null;
					switch(setupstage)
					{
						// A declined confirmation throws CancelledException. The listener is then
						// not told about the stage change, and stage 0 (nothing chosen) leads
						// back to the menu.
						case IDs.UNINSTALL_SETUP:
							try
							{c=createUninstall();}
							catch(CancelledException ce)
							{cancelled=true;setupstage=0;}
						break;
						case IDs.ASSOCIATIONS_STAGE:
							c=createAssociations();
						break;
						case IDs.STARTUP_STAGE:
							c=createStartup();
						break;
						case IDs.LINKS_STAGE:
							c=createLinks();
						break;
					}
					// The old stage here is always the menu; isComponentShown is read from this
					// same event after the listener has seen it.
					GWSetupEvent gwse=new GWSetupEvent(this,false,newsetupstage,IDs.MENU_SETUP);
					if(listener!=null && !cancelled)listener.setupStageChanged(gwse);
					if(c!=null)setMainComponent(c);
					else
					{
						// In the window, a stage without its own component is kept only if the
						// listener showed one; otherwise the menu stage is restored and the
						// current panel stays in place.
						if(!headless && !gwse.isComponentShown())
							setupstage=IDs.MENU_SETUP;
					}
					// The console has no Next button, so the stage's action runs at once through a
					// call with -1. For example, choosing ASSOCIATIONS_STAGE runs
					// createIntegration and then createMenu, a cancelled uninstall (stage 0) hits
					// default and shows the menu, and a finished uninstall (UNINSTALL_EXIT) stops.
					if(headless)goForward(-1);
				}
			break;
			case IDs.ASSOCIATIONS_STAGE:
				// The three flag positions select associations, links or startup, matching the
				// stage being left.
				createIntegration(null,true,false,false);
				setMainComponent(createMenu());
			break;
			case IDs.STARTUP_STAGE:
				createIntegration(null,false,false,true);
				setMainComponent(createMenu());
			break;
			case IDs.LINKS_STAGE:
				createIntegration(null,false,true,false);
				setMainComponent(createMenu());
			break;
			// Custom ids and 0 land here and simply return to the menu.
			default:
				setMainComponent(createMenu());
			break;
		}
	}
	public int getSetupStage()
	{return setupstage;}
	/**
	 * Derived afresh from the class location, the same folder as appdir; exit writes gwscript
	 * there.
	 */
	public String getInstallationDirectory()
	{return SolleNixUtils.getClassDirectory(getClass()).getPath();}
	public void setInstallationDirectory(String dirname)
	{}
	/**
	 * Order: save the script, send the listener the only event built with true, close appjar,
	 * dispose the window, then call System.exit(0).
	 */
	public void exit()
	{
		// After an uninstall (-2 or -3), the gwscript file is not written back into the
		// installation directory, nor when init could not read it (xmldata null). Write errors are
		// ignored so exit always completes.
		if(setupstage!=IDs.UNINSTALL_SETUP && setupstage!=IDs.UNINSTALL_EXIT && xmldata!=null)
		{
			OutputStream outstream=null;
			try
			{
				outstream=new BufferedOutputStream(new FileOutputStream(new File(getInstallationDirectory(),"gwscript")));
				Source source = new DOMSource(xmldata);
    				Result result = new StreamResult(outstream);
    				// A Transformer with no stylesheet serializes the DOM as XML, replacing the
    				// gwscript file.
    				Transformer xformer = TransformerFactory.newInstance().newTransformer();
    				xformer.transform(source, result);
			}
			catch(Exception e)
			{}
			finally
			{
				try
				{
					if(outstream!=null)outstream.close();
				}
				catch(Exception e)
				{}
			}
		}
		if(listener!=null)listener.setupStageChanged(new GWSetupEvent(this,true,setupstage,0));
		try
		{appjar.close();}
		catch(Exception e)
		{}
		if(gwframe!=null)gwframe.dispose();
		System.exit(0);
	}
	/**
	 * Overridable menu heading, used on the console and in the window's instruction label.
	 */
	protected String getWelcomeText()
	{return resourcemanager.getString("selectaction");}
	/**
	 * createMenu reads these collections on every call, so an added item appears from the next
	 * menu build on.
	 */
	public void addMenuItem(String label,int id)
	{
		if(headless)hlmenuitems.put(label,id);
		else
		{
			JRadioButton menuitem=new JRadioButton(label);
			menuitem.putClientProperty("id",id);
			menuitems.add(menuitem);
		}
	}
	Component createMenu()
	{
		int oldstage=setupstage;
		setupstage=IDs.MENU_SETUP;
		if(listener!=null)
		{
			GWSetupEvent gwse=new GWSetupEvent(this,false,setupstage,oldstage);
			listener.setupStageChanged(gwse);
		}
		// Commands for setupactions[0] run on every menu display, including each return from a
		// stage.
		executeCommands(IDs.setupactions[0]);
		Action[] locales=resourcemanager.getAvailableLocales();
		if(headless)
		{
			if(locales.length>1)
			{
				System.out.println(resourcemanager.getString("sellanguage"));
				getInput(locales);
			}
			// Asked only while peruser is false; once it is answered yes, later menus do not ask
			// again.
			if(!peruser)
			{
				System.out.println(resourcemanager.getString("peruser"));
				peruser=getInput();
			}
			System.out.println(getWelcomeText());
			// TreeMap orders console choices by label, not by stage; a custom label equal to a
			// built-in one replaces its id, and the uninstall entry, put last, wins any clash.
			TreeMap<String,Integer> choices=new TreeMap<String,Integer>();
			if(di.desktopSupported() && hasIntegration("association"))
				choices.put(IDs.stages[IDs.ASSOCIATIONS_STAGE],IDs.ASSOCIATIONS_STAGE);
			boolean[] md=hasMD();
			boolean menulinks=md[0]; boolean desktoplinks=md[1];
			if((di.os!=DesktopIntegration.MACOS) && di.desktopSupported() && (menulinks || desktoplinks))
				choices.put(IDs.stages[IDs.LINKS_STAGE],IDs.LINKS_STAGE);
			if((di.os!=DesktopIntegration.MACOS) && di.desktopSupported() && hasIntegration("startup"))
				choices.put(IDs.stages[IDs.STARTUP_STAGE],IDs.STARTUP_STAGE);
			choices.putAll(hlmenuitems);
			choices.put(IDs.setupactions[1],IDs.UNINSTALL_SETUP);
			String[] message=new String[choices.size()+1];
			choices.keySet().toArray(message);
			// The extra last entry is "done". Any answer at or past choices.size(), or the end of
			// input (-1), leaves through exit(), which saves the choices like the window's Exit.
			message[choices.size()]=resourcemanager.getString("done");
			int answer=getInput(message);
			// With three choices, message holds four labels: answers 0 to 2 map through the
			// TreeMap to a stage id, and 3 (done) exits.
			if(answer>=0 && answer<choices.size())goForward(choices.get(message[answer]));
			else exit();
			// Console callers get null, since the chosen work already ran through goForward above.
			return null;
		}
		JLabel instructions=new JLabel();
		instructions.setText(getStageLabel(IDs.setupactions[0],getWelcomeText()));
		GridBagLayout gbl=new GridBagLayout();
		GridBagConstraints gbc=new GridBagConstraints();
		// These constraints place each row at the top left, one item per row through REMAINDER;
		// setConstraints keeps a copy, so later changes to gbc do not touch items already set.
		gbc.anchor=GridBagConstraints.FIRST_LINE_START; gbc.weightx=1.0; gbc.weighty=1.0;
		gbc.gridwidth=GridBagConstraints.REMAINDER;
		gbl.setConstraints(instructions,gbc);
		JPanel menu=new JPanel(gbl);
		menu.setBorder(empty);
		menu.add(instructions);
		ButtonGroup grp=new ButtonGroup();
		if(di.desktopSupported() && hasIntegration("association"))
		{
			JRadioButton associations=new JRadioButton(IDs.stages[IDs.ASSOCIATIONS_STAGE]);
			associations.putClientProperty("id",IDs.ASSOCIATIONS_STAGE);
			gbl.setConstraints(associations,gbc);
			menu.add(associations);
			grp.add(associations);
		}
		boolean[] md=hasMD();
		boolean menulinks=md[0]; boolean desktoplinks=md[1];
		if((di.os!=DesktopIntegration.MACOS) && di.desktopSupported() && (menulinks || desktoplinks))
		{
			JRadioButton startmenu=new JRadioButton(IDs.stages[IDs.LINKS_STAGE]);
			startmenu.putClientProperty("id",IDs.LINKS_STAGE);
			gbl.setConstraints(startmenu,gbc);
			menu.add(startmenu);
			grp.add(startmenu);
		}
		if((di.os!=DesktopIntegration.MACOS) && di.desktopSupported() && hasIntegration("startup"))
		{
			JRadioButton startup=new JRadioButton(IDs.stages[IDs.STARTUP_STAGE]);
			startup.putClientProperty("id",IDs.STARTUP_STAGE);
			gbl.setConstraints(startup,gbc);
			menu.add(startup);
			grp.add(startup);
		}
		if(!menuitems.isEmpty())
		{
			// The stored buttons are reused on every rebuild and added to each new group.
			for(JRadioButton customentry:menuitems)
			{
				gbl.setConstraints(customentry,gbc);
				menu.add(customentry);
				grp.add(customentry);
			}
		}
		JRadioButton uninstall=new JRadioButton(IDs.setupactions[1]);
		uninstall.putClientProperty("id",IDs.UNINSTALL_SETUP);
		gbl.setConstraints(uninstall,gbc);
		menu.add(uninstall);
		grp.add(uninstall);
		JCheckBox peruseroption=getPerUserOption(true);
		// When id exists and is not per-user data, choosing uninstall unchecks and locks the
		// per-user box; choosing another entry unlocks it but leaves it unchecked.
		if(id!=null && !id.isUserData())
		{
			uninstall.addItemListener(new ItemListener(){
				public void itemStateChanged(ItemEvent ie)
				{
					if(ie.getStateChange()==ItemEvent.SELECTED)
					{
						peruseroption.setSelected(false);
						peruseroption.setEnabled(false);
					}
					if(ie.getStateChange()==ItemEvent.DESELECTED)
						peruseroption.setEnabled(true);
				}
			});
		}
		Component languageselector=getLanguageSelector(IDs.setupactions[0],instructions,peruseroption,locales);
		// Bottom row: the per-user box sits at the left. With several locales it takes RELATIVE
		// width, the next-to-last cell, so the language selector, set earlier with REMAINDER and
		// LINE_END, ends the same row at the right.
		gbc.anchor=GridBagConstraints.LINE_START;
		gbc.weightx=0.0; gbc.weighty=0.0; gbc.ipadx=10;
		gbl.setConstraints(peruseroption,gbc);
		if(locales.length>1)
		{
			gbc.anchor=GridBagConstraints.LINE_END;
			gbl.setConstraints(languageselector,gbc);
			gbc.gridwidth=GridBagConstraints.RELATIVE;
			gbc.anchor=GridBagConstraints.LINE_START;
			gbl.setConstraints(peruseroption,gbc);
		}
		menu.add(peruseroption);
		if(locales.length>1)menu.add(languageselector);
		// The menu offers Next and Exit but not Back.
		enableBack(false);
		enableNext(true);
		enableExit(true);
		return menu;
	}
	/**
	 * Asks for confirmation and starts removal; No throws CancelledException, which goForward
	 * catches. The console removal finishes before it returns null, while the window gets the
	 * progress box back as removal runs on another thread.
	 */
	Component createUninstall()
	{
		if(headless)
		{
			System.out.println(resourcemanager.format("confirmuninstall",new String[]{((Element)gwscript.getElementsByTagName("name").item(0)).getAttribute("data")+((Element)gwscript.getElementsByTagName("version").item(0)).getAttribute("data")}));
			if(!getInput())throw new CancelledException();
			uninstallApp(null,null);
			return null;
		}
		else if(JOptionPane.showConfirmDialog(gwframe,resourcemanager.format("confirmuninstall",new String[]{((Element)gwscript.getElementsByTagName("name").item(0)).getAttribute("data")+((Element)gwscript.getElementsByTagName("version").item(0)).getAttribute("data")}),resourcemanager.getString("uninstall"),JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION)
		{
			// Removal commands run before the progress view is built.
			executeCommands(IDs.setupactions[1]);
			JLabel progresslabel=new JLabel();
			progresslabel.setText(getStageLabel(IDs.setupactions[1],""));
			final JLabel currentprogress=new JLabel(resourcemanager.getString("start"));
			final JProgressBar uninstallprogress=new JProgressBar();
			uninstallprogress.setStringPainted(true);
			Box uninstallbox=Box.createVerticalBox();
			uninstallbox.setBorder(empty);
			// The label is added only when getStageLabel returns text.
			if(progresslabel.getText().length()!=0)uninstallbox.add(progresslabel);
			uninstallbox.add(currentprogress);
			uninstallbox.add(uninstallprogress);
			uninstallbox.setBorder(empty);
			// All three buttons stay off until the finished removal turns Exit back on.
			enableBack(false);
			enableNext(false);
			enableExit(false);
			uninstallApp(currentprogress,uninstallprogress);
			return uninstallbox;
		}
		else throw new CancelledException();
	}
	/**
	 * Runs on the caller's thread in console or uninstall mode, otherwise on a new thread, which
	 * is why every Swing change goes through invokeLater; with a null label and bar, progress is
	 * printed instead.
	 */
	void uninstallApp(final JLabel currentprogress,final JProgressBar uninstallprogress)
	{
		Runnable uninstaller=new Runnable(){
			public void run()
			{
				final NodeList nl=((Element)gwscript.getElementsByTagName("installedfileslist").item(0)).getElementsByTagName("installedfile");
				if (uninstallprogress!=null)SwingUtilities.invokeLater(new Runnable() {public void run() {uninstallprogress.setMaximum(nl.getLength());}});
				ArrayList<File> findirs=new ArrayList<File>();
				ArrayList<File> undeletefiles=new ArrayList<File>();
				for(int index=0;index<nl.getLength();index++)
				{
					// Relative entries resolve against appdir; for example, lib/x.jar becomes
					// appdir/lib/x.jar.
					File uninstallfile=new File(((Element)nl.item(index)).getAttribute("data"));
					if(!uninstallfile.isAbsolute())uninstallfile=new File(appdir,((Element)nl.item(index)).getAttribute("data"));
					// Symbolic links are counted even when their target is gone, since isFile
					// alone would miss them.
					if(uninstallfile.isFile()||java.nio.file.Files.isSymbolicLink(uninstallfile.toPath()))
					{
						if(currentprogress!=null)SwingUtilities.invokeLater(new StatusUpdate(currentprogress,resourcemanager.format("deleting",new String[]{uninstallfile.getPath()})));
						else System.out.println(resourcemanager.format("deleting",new String[]{uninstallfile.getPath()}));
						// Each removed file's folder is remembered once for the empty-folder pass.
						if(!findirs.contains(uninstallfile.getParentFile()))
							findirs.add(uninstallfile.getParentFile());
						// A file is deleted only when id exists and removeSharedFileReference
						// returns zero or less; failed deletions are kept for the report.
						if(id!=null && id.removeSharedFileReference(uninstallfile)<=0)
							if(!uninstallfile.delete())undeletefiles.add(uninstallfile);
					}
					// Listed folders are not deleted here, only queued for the empty check.
					if(uninstallfile.isDirectory())findirs.add(uninstallfile);
					if(uninstallprogress!=null)SwingUtilities.invokeLater(new ProgressUpdate(uninstallprogress,1));
				}
				// Sorted by path, then each folder and its emptied parents are deleted going
				// upward. For example, emptying appdir/lib/x removes x, then lib if nothing else
				// is left, and the walk stops at the first non-empty or missing folder.
				Collections.sort(findirs);
				Iterator<File> deleteemptydirs=findirs.iterator(); 
				while(deleteemptydirs.hasNext())
				{
					File subdir=deleteemptydirs.next();
					while(subdir.exists() && subdir.listFiles().length==0)
					{
						if(currentprogress!=null)SwingUtilities.invokeLater(new StatusUpdate(currentprogress,resourcemanager.format("deleting",new String[]{subdir.getPath()})));
						else System.out.println(resourcemanager.format("deleting",new String[]{subdir.getPath()}));
						subdir.delete();
						subdir=subdir.getParentFile();
					}
				}
				try
				{
					// Failures here are swallowed so that the entry removal, message and events
					// below still happen.
					removeAssociationsAndStartup();
				}
				catch(Throwable t)
				{}
				if(id!=null)id.removeEntry();
				boolean unabletodelete=!undeletefiles.isEmpty();
				String uninstallmsg=null;
				if(unabletodelete)
				{
					if(di.os==DesktopIntegration.WINDOWS)
					{
						// The script's deleteonrestart flag chooses between scheduling deletion at
						// restart and WinUtils.deleteOnExit.
						if(Boolean.parseBoolean(((Element)gwscript.getElementsByTagName("deleteonrestart").item(0)).getAttribute("data")))
						{
							// Short-circuit: folders are scheduled only if every file was, and
							// unabletodelete stays true on any failure.
							unabletodelete=!deleteOnRestart(undeletefiles) || !deleteOnRestart(findirs);
							if(!unabletodelete)
							{
								if(headless || uninstall)
								{
									StringBuilder filedetails=new StringBuilder(resourcemanager.getString("deleteonrestart"));
									Iterator<File> restartfiles=undeletefiles.iterator();
									while(restartfiles.hasNext())
										filedetails.append(System.getProperty("line.separator")+restartfiles.next().getPath());
									uninstallmsg=filedetails.toString();
								}
								else uninstallmsg="<HTML>"+resourcemanager.getString("deleteonrestart")+"</HTML>";
								// Set back to true although the files are scheduled, so the window
								// still lists the files left in place.
								unabletodelete=true;
							}
						}
						else
						{
							WinUtils.deleteOnExit(undeletefiles.toArray(new File[undeletefiles.size()]));
							WinUtils.deleteOnExit(findirs.toArray(new File[findirs.size()]));
							uninstallmsg=resourcemanager.format("success",new String[]{((Element)gwscript.getElementsByTagName("name").item(0)).getAttribute("data")+((Element)gwscript.getElementsByTagName("version").item(0)).getAttribute("data")});
							unabletodelete=false;
						}
					}
					// Reached off Windows, or on Windows when scheduling failed; this list joins
					// paths with '\n', while the restart list uses the platform line separator.
					if(unabletodelete && (uninstallmsg==null))
					{
						if(headless || uninstall)
						{
							StringBuilder uninstalldetails=new StringBuilder(resourcemanager.getString("unabletodelete"));
							Iterator<File> failedfiles=undeletefiles.iterator();
							while(failedfiles.hasNext())
								uninstalldetails.append('\n'+failedfiles.next().getPath());
							uninstallmsg=uninstalldetails.toString();
						}
						else uninstallmsg="<HTML>"+resourcemanager.getString("unabletodelete")+"</HTML>";
					}
				}
				else uninstallmsg=resourcemanager.format("success",new String[]{((Element)gwscript.getElementsByTagName("name").item(0)).getAttribute("data")+((Element)gwscript.getElementsByTagName("version").item(0)).getAttribute("data")});
				if(di.os==DesktopIntegration.WINDOWS)
				{
					try
					{
						WinUtils.removeUninstallEntry(((Element)gwscript.getElementsByTagName("name").item(0)).getAttribute("data"),peruser);
					}
					catch(Throwable t)
					{}
				}
				// Set before the listener and final commands run; this stage also makes exit skip
				// saving gwscript.
				setupstage=IDs.UNINSTALL_EXIT;
				if(listener!=null)listener.setupStageChanged(new GWSetupEvent(GWSetup.this,false,setupstage,IDs.UNINSTALL_SETUP));
				executeCommands(IDs.setupactions[2]);
				// Console and uninstall modes print the message and end here; the window's result
				// view is built on the event thread.
				if(headless || uninstall)
				{
					System.out.println(uninstallmsg);
					return;
				}
				final String resultmessage=uninstallmsg;
				final boolean listfailed=unabletodelete;
				SwingUtilities.invokeLater(new Runnable(){
					public void run()
					{
						Box textcont=Box.createVerticalBox();
						JLabel uninstalllabel=new JLabel(resultmessage);
						if(listfailed)
						{
							// With files left over, the label goes below a scrolling list of them;
							// otherwise the label is pinned to the top.
							JList uninstalllist=new JList(undeletefiles.toArray());
							uninstalllabel.setAlignmentX(uninstalllist.getAlignmentX());
							textcont.add(new JScrollPane(uninstalllist));
						}
						else uninstalllabel.setVerticalAlignment(SwingConstants.TOP);
						textcont.setBorder(empty);
						textcont.add(uninstalllabel);
						// Exit is the only button turned back on.
						enableExit(true);
						setMainComponent(textcont);
					}
				});
			}
		};
		if(headless || uninstall)uninstaller.run();
		else new Thread(uninstaller).start();
	}
	/**
	 * Schedules each file for deletion at restart; false as soon as one cannot be scheduled.
	 */
	boolean deleteOnRestart(ArrayList<File> files)
	{
		for(File file:files)
		{
			try
			{
				// An exception from WinUtils is also treated as a failure.
				if(!WinUtils.deleteOnRestart(file.getPath()))return false;
			}
			catch(Throwable t)
			{return false;}
		}
		return true;
	}
	/**
	 * On Windows, undoes associations and startup entries by walking the install groups in
	 * gwscript, then refreshes the shared MIME data on XDG desktops; each failure is swallowed per
	 * item.
	 */
	void removeAssociationsAndStartup()
	{
		if(di.os==DesktopIntegration.WINDOWS)
		{
			NodeList groups=((Element)gwscript.getElementsByTagName("installfiles").item(0)).getElementsByTagName("group");
			for(int index=0;index<groups.getLength();index++)
			{
				Element group=(Element)groups.item(index);
				// Groups marked omitgroup are skipped.
				if(Boolean.parseBoolean(group.getAttribute("omitgroup")))continue;
				NodeList files=group.getElementsByTagName("installationfile");
				for(int num=0;num<files.getLength();num++)
				{
					Element file=(Element)files.item(num);
					String installpath=file.getAttribute("installpath");
					String aspath=file.getAttribute("installaspath");
					// installaspath replaces the part after the last slash; for example,
					// bin/app.exe with tool.exe gives bin/tool.exe. A path with no slash is kept
					// unchanged.
					if(aspath!=null && aspath.length()>0)
					{
						int lastslash=installpath.lastIndexOf("/");
						if(lastslash>-1)installpath=installpath.substring(0,lastslash+1)+aspath;
					}
					File exefile=new File(canonizeString(installpath));
					NodeList associations=file.getElementsByTagName("association");
					for(int side=0;side<associations.getLength();side++)
					{
						Element association=(Element)associations.item(side);
						NodeList filetypes=association.getElementsByTagName("filetypes");
						Set<String> extset=getExtensions(filetypes);
						String[] extensions=new String[extset.size()];
						extset.toArray(extensions);
						for(int i=0;i<extensions.length;i++)
							if(!extensions[i].startsWith( "."))extensions[i]='.'+extensions[i];
						// The ProgID and the Applications key both come from the resolved
						// executable, so the path computed above decides which keys are removed.
						String progid=di.generateProgID(exefile);
						String keypath="Applications\\"+exefile.getName();
						try
						{
							WinUtils.removeFileAssociation(progid,extensions,keypath,true,peruser);
						}
						catch(Throwable t)
						{}
					}
					NodeList startitems=file.getElementsByTagName("startup");
					for(int startindex=0;startindex<startitems.getLength();startindex++)
					{
						Element startitem=(Element)startitems.item(startindex);
						String startname=startitem.getAttribute("name");
						try
						{
							WinUtils.removeStartupItem(startname,false,peruser);
						}
						catch(Throwable t)
						{}
					}
				}
			}
		}
		if (di.xdg)
		{
			try
			{
				SharedMimeData.updateMimeDatabase();
			}
			catch(Throwable t)
			{}
		}
	}
	/**
	 * Only args[0] is checked. -headless forces console mode even with a display, and -uninstall
	 * keeps the detected mode. Any other start runs normal setup, in a window built on the Swing
	 * event thread unless no display exists.
	 */
	public static void main(String[] args)
	{
		final boolean headless=java.awt.GraphicsEnvironment.isHeadless();
		if (args.length>0)
		{

			if("-headless".equals(args[0]))
			{
				new GWSetup(true,false);
				return;
			}
			if("-uninstall".equals(args[0]))
			{
				new GWSetup(headless,true);
				return;
			}
		}
		if(headless) new GWSetup(headless,false);
		else SwingUtilities.invokeLater(new Runnable(){
			public void run(){new GWSetup(headless,false);}});
	}
}
