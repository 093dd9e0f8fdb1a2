/*
 * Carries one setup step to listeners: the stage code and an exit flag are fixed at construction,
 * while almost every method casts the event source to GWShared and forwards to it. The source must
 * therefore be a GWShared, or each forwarding call throws ClassCastException. The one state held
 * here is componentshown, which showComponent sets and isComponentShown reports.
 */
package SolleNix.GlassWorks.api;

public class GWEvent extends java.util.EventObject {
	
	
	//installation stages
	public static final int WELCOME_STAGE = 0;
	public static final int LICENSE_STAGE = 1;
	public static final int GROUP_STAGE = 2;
	public static final int DIRECTORY_STAGE = 3;
	public static final int ASSOCIATIONS_STAGE = 4;
	public static final int STARTUP_STAGE = 5;
	public static final int LINKS_STAGE = 6;
	public static final int NOTIFICATION_STAGE = 7;
	public static final int INSTALLATION_STAGE = 8;
	public static final int EXIT_STAGE = 9;
	
	//special setup steps
	public static final int MENU_SETUP = -1;
	/**
	 * Negative codes mark steps outside the stage sequence, so they never clash with stages 0 to
	 * 9.
	 */
	public static final int UNINSTALL_SETUP = -2;
	public static final int UNINSTALL_EXIT = -3;
	
	//operating systems
	public static final int WINDOWS  = 1;
	/**
	 * Each code is a distinct power of two (1, 2, 8, 16, 32), so codes can be ORed together and
	 * tested as bit flags.
	 */
	public static final int MACOS    = 2;
	public static final int SOLARIS  = 8;
	public static final int LINUX    = 16;
	public static final int FREEBSD  = 32;
	
	
	boolean exit;
	/**
	 * Starts false and only becomes true when showComponent gets a non-null component; nothing
	 * resets it.
	 */
	boolean componentshown;
	int stage;
	
	/**
	 * The componentshown flag is not a constructor argument; it always starts false.
	 */
	public GWEvent(Object source,boolean exit,int stage){
		super(source);

		this.exit = exit;
		this.stage = stage;
	}
	
	public boolean isExit(){
		return exit;
	}
	
	public int getStage(){
		return stage;
	
	}
	
	public void showComponent(java.awt.Component comp){
		// A null component is ignored, so componentshown stays as it was.
		if(comp != null){
			((SolleNix.GlassWorks.shared.GWShared)source).setMainComponent(comp);
			componentshown = true;
		}	
	}
	
	public void abort(String res){
		((SolleNix.GlassWorks.shared.GWShared)source).abort(res);
	}
	
	public void setDefinedFolders(){
		((SolleNix.GlassWorks.shared.GWShared)source).setDefinedFolders();
	}
	
	public void enableNext(boolean setting){
		((SolleNix.GlassWorks.shared.GWShared)source).enableNext(setting);
	}
	
	public void enableBack(boolean setting){
		((SolleNix.GlassWorks.shared.GWShared)source).enableBack(setting);
	}
	
	public void enableExit(boolean setting){
		((SolleNix.GlassWorks.shared.GWShared)source).enableExit(setting);
	}
	
	/**
	 * The entry name is wrapped in a new ZipEntry, and any IOException from the extraction reaches
	 * the caller.
	 */
	public void extractFile(String entry,java.io.File dest) throws java.io.IOException{
		((SolleNix.GlassWorks.shared.GWShared)source).extractFile(new java.util.zip.ZipEntry(entry),dest);
	}
	
	public java.io.File extractTempFile(String entry,boolean delete){
		return ((SolleNix.GlassWorks.shared.GWShared)source).extractTempFile(entry,delete);
	}
	
	public String getInstallationDirectory(){
		return ((SolleNix.GlassWorks.shared.GWShared)source).getInstallationDirectory();
	}
	
	public String getMenuFolder(){
		return ((SolleNix.GlassWorks.shared.GWShared)source).getMenuFolder();
	}
	
	public SolleNix.GlassWorks.InstallationData.InstallationData getInstallationData(){
		return ((SolleNix.GlassWorks.shared.GWShared)source).id;
	}
	
	public String getValue(String key){
		// Only the first element with tag name key is read; under the DOM rules, an element
		// without a "data" attribute yields an empty string.
		return ((org.w3c.dom.Element)((SolleNix.GlassWorks.shared.GWShared)source).gwscript.getElementsByTagName(key).item(0)).getAttribute("data");
	}
	
	public boolean isUserInstallation(){
		return ((SolleNix.GlassWorks.shared.GWShared)source).peruser;
	}
	
	public int getOperatingSystem(){
		return ((SolleNix.GlassWorks.shared.GWShared)source).di.os;
	}
	
	public boolean isUnixOperatingSystem(){
		// True only when di.unix is exactly ALLUNIX; every other value gives false.
		return ((SolleNix.GlassWorks.shared.GWShared)source).di.unix == SolleNix.GlassWorks.shared.DesktopIntegration.ALLUNIX;
	}
	
	/**
	 * Tells a listener whether showComponent accepted a component during this event.
	 */
	public boolean isComponentShown(){
		return componentshown;
	}
	
	public boolean isHeadless(){
		return ((SolleNix.GlassWorks.shared.GWShared)source).headless;
	}
	
	public boolean getInput(){
		return ((SolleNix.GlassWorks.shared.GWShared)source).getInput();
	}
	
	public int getInput(Object []options){
		return ((SolleNix.GlassWorks.shared.GWShared)source).getInput(options);
	}
	
	public int getInput(Object []options,int defaultoption){
		return ((SolleNix.GlassWorks.shared.GWShared)source).getInput(options,defaultoption);
	}
	
	public String getInputText(){
		return ((SolleNix.GlassWorks.shared.GWShared)source).getInputText();
	}

}
