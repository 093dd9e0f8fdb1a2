package SolleNix.GlassWorks.shared;

/**
 * Shared IDs: XML tag names, stage names and setup actions.
 */
public class IDs {
	
	/**
	 * Operating system names
	 */
	public static final String []osa = {"Windows","Mac OS","All Unix","Solaris", "Linux", "FreeBSD"};
	/**
	 * Defined path placeholders
	 */
	public static final String []definedfolders = {"%inst%","%javahome%","%javaext%"};
	/** Default group. */
	public static final String defgroup = "Default";
	/** Default installer title. */
	public static final String deftitle = "GlassWorks Installer";
	/** Messages resource path. */
	public static final String messages = "SolleNix/GlassWorks/shared/messages";
	
	/** Script XML tag. */
	public static final String script = "gwscript";
	/** Data XML tag. */
	public static final String data = "data";
	/** Parent XML tag. (Parent) */
	public static final String parent = "parent";
	/** Name XML tag. */
	public static final String name = "name";
	/** Version XML tag. */
	public static final String version = "version";
	/** Description XML tag. */
	public static final String description = "description";
	/** Author XML tag. */
	public static final String author = "author";
	/** E-Mail XML tag. */
	public static final String email = "email";
	/** Website XML tag. */
	public static final String website = "website";
	/** Update URL XML tag. */
	public static final String updateurl = "updateurl";
	/** Default directory XML tag. */
	public static final String defdir = "defaultdirectory";
	/** Menu folder XML tag. */
	public static final String menufolder = "menufolder";
	/** Installer size XML tag. */
	public static final String installersize = "installersize";
	/** Delete on restart XML tag. */
	public static final String deleteonrestart = "deleteonrestart";
	/** No pack XML tag. */
	public static final String nopack = "nopack";
	/** No strip XML tag. */
	public static final String nostrip = "nostrip";
	
	/** Logofile XML tag. */
	public static final String logo = "logo";
	/** Logotext XML tag. */
	public static final String logotext = "logotext";
	/** Logofont XML tag. */
	public static final String logofont = "logofont";
	/** Logocolor XML tag. */
	public static final String logocolor = "logocolor";
	/** Logosize XML tag. */
	public static final String logosize = "logosize";
	/** Logostyle XML tag. */
	public static final String logostyle = "logostyle";
	/** Useimage XML tag. */
	public static final String useimage = "useimage";
	/** Auxillaryimage XML tag. */
	public static final String auxillaryimage = "auxillaryimage";
	
	/** License XML tag. */
	public static final String license = "license";
	
	/** Create menu links XML tag. */
	public static final String menuok = "createmenulinks";
	/** Create desktop links XML tag. */
	public static final String desktopok = "createdesktoplinks";
	
	/** Installfiles XML tag. */
	public static final String installfiles = "installfiles";
	/** Installdirs XML tag. */
	public static final String installdirs = "installdirectories";
	/** Deleted dirs XML tag. */
	public static final String delete = "delete";
	
	/** Associations XML tag. */
	public static final String association = "association";
	/** Link XML tag. */
	public static final String link = "link";
	/** Menu link XML tag. */
	public static final String menu = "menu";
	/** Desktop link XML tag. */
	public static final String desktop = "desktop";
	/** Startup link XML tag. */
	public static final String startup = "startup";
	
	/** Customjar XML tag. */
	public static final String customjar = "customjar";
	/** Lookandfeel classname. */
	public static final String lookandfeelclass = "lookandfeelclass"; 
	/** Listenerclass XML tag. */
	public static final String listenerclass = "listenerclass";
	/** Custom messages XML tag. */
	public static final String custommessages = "custommessages";
	/** Custom stages XML tag. */
	public static final String stagescustom = "stagescustom";
	/** Open commands XML tag. */
	public static final String opencommands = "opencommands";
	/** Arguments for XML tag. */
	public static final String arguments = "arguments";
	/** Omit command if true XML tag. */
	public static final String omit = "omit";
	/** Icon filepath XML tag. */
	public static final String icon = "icon";
	/** OS XML tag. */
	public static final String os = "os";
	/** Installpath for a link XML tag. */
	public static final String linkpath = "linkpath";
	/** Link startup location XML tag. */
	public static final String location = "location";
	/** Link categories XML tag. */
	public static final String categories = "categories";
	/** User categories XML tag. */
	public static final String usercategories = "usercategories";
	/** File type description XML tag. */
	public static final String filetypedescription = "filetypedescription";
	/** Role XML tag. */
	public static final String role = "role";
	/** File types array that this application can use XML tag. */
	public static final String filetypes = "filetypes";
	/** Comment XML tag. */
	public static final String comment = "comment";
	/** Context XML tag. */
	public static final String context = "context";
	/** User context XML tag. */
	public static final String usercontext = "usercontext";
	/** MDI application XML tag. */
	public static final String mdiapp = "mdiapp";
	/** URL capable XML tag. */
	public static final String urlcapable = "urlcapable";
	/** Mimetype XML tag. */
	public static final String mimetype = "mimetype";
	/** Magic bytes XML tag. */
	public static final String magic = "magic";
	/** Extensions XML tag. */
	public static final String extensions = "extensions";
	/** Alias XML tag. */
	public static final String alias = "alias";
	/** This is a subclass of XML tag. */
	public static final String subclassof = "subclassof";
	/** Root XML XML tag. */
	public static final String rootxml = "rootxml";
	/** Priority XML tag. */
	public static final String priority = "priority";
	/** Type XML tag. */
	public static final String type = "type";
	/** Offset XML tag. */
	public static final String offset = "offset";
	/** Value XML tag. */
	public static final String value = "value";
	/** Mask XML tag. */
	public static final String mask = "mask";
	/** Language XML tag. */
	public static final String language = "language";
	/** Namespace XML tag. */
	public static final String namespace = "namespace";
	/** Local name XML tag. */
	public static final String localname = "localname";
	/** True value XML tag. */
	public static final String truetag = "true";
	/** Sharable marker for XML tags: shared="value". */
	public static final String sharemarker = "shared";
	
	/** Group XML tag. */
	public static final String group = "group";
	/** Group OS XML tag. */
	public static final String groupos = "groupos";
	/** Groups are optional XML tag. */
	public static final String groupoptional = "groupoptional";
	/** Omit Group from Group dialog tree XML tag. */
	public static final String omitgroup = "omitgroup";
	/** Files to be installed. (Installfile) XML tag. */
	public static final String installationfile = "installationfile";
	/** Install-able path of an installation file. XML tag. */
	public static final String installpath = "installpath";
	/** Install as path XML tag. */
	public static final String installaspath = "installaspath";
	/** Local path XML tag. */
	public static final String localpath = "localpath";
	/** File size XML tag. */
	public static final String filesize = "filesize";
	/** Installation dir XML tag. */
	public static final String installationdir = "installationdir";
	/** Path of an installation directory. XML tag. */
	public static final String dirpath = "dirpath";
	/** Installation delete XML tag. */
	public static final String installationdelete = "installationdelete";
	/** Is directory XML tag. */
	public static final String isdir = "isdir";
	/** Author installation dir XML tag. */
	public static final String authorinstdir = "authorinstdir";
	/** Directory method XML tag. */
	public static final String dirmethod = "dirmethod";
	
	/** Custom text XML tag. */
	public static final String customtext = "customtext";
	
	/** Stage command XML tag. */
	public static final String stagecommand = "stagecommand";
	/** Command strings XML tag. */
	public static final String commandstring = "commandstring";
	/** OS target XML tag. */
	public static final String commandos = "commandos";
	
	/** Installed Files List XML tag. */
	public static final String installedfileslist = "installedfileslist";
	/** Installed file XML tag. */
	public static final String installedfile = "installedfile";
	
	/** Stages. */
	public static String []stages = {"Welcome","License","Groups","Directory","Associations","Startup","Links","Notification","Installation","Exit"};
	/** Stage index. */
	public static final int WELCOME_STAGE = 0;
	/** Stage index. */
	public static final int LICENSE_STAGE = 1;
	/** Stage index. */
	public static final int GROUP_STAGE = 2;
	/** Stage index. */
	public static final int DIRECTORY_STAGE = 3;
	/** Stage index. */
	public static final int ASSOCIATIONS_STAGE = 4;
	/** Stage index. */
	public static final int STARTUP_STAGE = 5;
	/** Stage index. */
	public static final int LINKS_STAGE = 6;
	/** Stage index. */
	public static final int NOTIFICATION_STAGE = 7;
	/** Stage index. */
	public static final int INSTALLATION_STAGE = 8;
	/** Stage index. */
	public static final int EXIT_STAGE = 9;
	
	/** Setup Menu types. */
	public static String[] setupactions = {"SetupMenu","Uninstall","Uninstall_Exit"};
	/** Setup action ids; negative to stay apart from stage indices. */
	public static final int MENU_SETUP = -1;
	/**
	 * Uninstall action id. Like MENU_SETUP it stays below zero, so it can never collide with a
	 * stage index, which runs 0 to 9. Each id here also lines up with its name in setupactions at
	 * position -id-1. For example, -2 gives position 1, "Uninstall". Changing the value or the
	 * order of setupactions breaks that pairing.
	 */
	public static final int UNINSTALL_SETUP = -2;
	/**
	 * Uninstall-then-exit action id. It is -3, which gives setupactions position 2,
	 * "Uninstall_Exit". Another action would take -4 and be appended to setupactions to keep the
	 * pattern. The ids must stay distinct and negative.
	 */
	public static final int UNINSTALL_EXIT = -3;
	
}
