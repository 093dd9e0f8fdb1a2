package SolleNix.GlassWorks.shared;

/**
 * Shared idees: XML tag names, stage names and setup actions.
 */
public class Idees {
	
	/**
	 * OSAs
	 */
	public static final String []osa = {"Windows","Mac OS","All Unix","Solaris", "Linux", "FreeBSD"};
	/**
	 * Definepaths 
	 */
	public static final String []definedfolders = {"%inst%","%javahome%","%javaext%"};
	/** Default group. */
	public static final String defgroup = "Default";
	/** Default installer title. */
	public static final String deftitle = "GlassWorks Installer";
	/** Messages resource path. */
	public static final String messages = "SolleNix/GlassWorks/shared/messages";
	
	/** Script idee tgXML. */
	public static final String script = "gwscript";
	/** Data idee tgXML. */
	public static final String data = "data";
	/** Parent idee tgXML. (Parent) */
	public static final String parent = "parent";
	/** Name idee tgXML. */
	public static final String name = "name";
	/** Version idee tgXML. */
	public static final String version = "version";
	/** Description idee tgXML. */
	public static final String description = "description";
	/** Author idee tgXML. */
	public static final String author = "author";
	/** E-Mail idee tgXML. */
	public static final String email = "email";
	/** Website idee tgXML. */
	public static final String website = "website";
	/** Update URL idee tgXML. */
	public static final String updateurl = "updateurl";
	/** Default directory idee tgXML. */
	public static final String defdir = "defaultdirectory";
	/** Menu folder idee tgXML. */
	public static final String menufolder = "menufolder";
	/** Installer size idee tgXML. */
	public static final String installersize = "installersize";
	/** Delete on restart idee tgXML. */
	public static final String deleteonrestart = "deleteonrestart";
	/** No pack idee tgXML. */
	public static final String nopack = "nopack";
	/** No strip idee tgXML. */
	public static final String nostrip = "nostrip";
	
	/** Logofile idee tgXML. */
	public static final String logo = "logo";
	/** Logotext idee tgXML. */
	public static final String logotext = "logotext";
	/** Logofont idee tgXML. */
	public static final String logofont = "logofont";
	/** Logocolor idee tgXML. */
	public static final String logocolor = "logocolor";
	/** Logosize idee tgXML. */
	public static final String logosize = "logosize";
	/** Logostyle idee tgXML. */
	public static final String logostyle = "logostyle";
	/** Useimage idee tgXML. */
	public static final String useimage = "useimage";
	/** Auxillaryimage idee tgXML. */
	public static final String auxillaryimage = "auxillaryimage";
	
	/** License idee tgXML. */
	public static final String license = "license";
	
	/** Create menu links idee tgXML. */
	public static final String menuok = "createmenulinks";
	/** Create desktop links idee tgXML. */
	public static final String desktopok = "createdesktoplinks";
	
	/** Installfiles idee tgXML. */
	public static final String installfiles = "installfiles";
	/** Installdirs idee tgXML. */
	public static final String installdirs = "installdirectories";
	/** Deleted dirs idee tgXML. */
	public static final String delete = "delete";
	
	/** Associations idee tgXML. */
	public static final String association = "association";
	/** Link idee tgXML. */
	public static final String link = "link";
	/** Menu link idee tgXML. */
	public static final String menu = "menu";
	/** Desktop link idee tgXML. */
	public static final String desktop = "desktop";
	/** Startup link idee tgXML. */
	public static final String startup = "startup";
	
	/** Customjar idee tgXML. */
	public static final String customjar = "customjar";
	/** Lookandfeel classname. */
	public static final String lookandfeelclass = "lookandfeelclass"; 
	/** Listenerclass idee tgXML. */
	public static final String listenerclass = "listenerclass";
	/** Custom messages idee tgXML. */
	public static final String custommessages = "custommessages";
	/** Custom stages idee tgXML. */
	public static final String stagescustom = "stagescustom";
	/** Open commands idee tgXML. */
	public static final String opencommands = "opencommands";
	/** Arguments for idee tgXML. */
	public static final String arguments = "arguments";
	/** Omit command if true idee tgXML. */
	public static final String omit = "omit";
	/** Icon filepath idee tgXML. */
	public static final String icon = "icon";
	/** OS idee tgXML. */
	public static final String os = "os";
	/** Installpath for a link idee tgXML. */
	public static final String linkpath = "linkpath";
	/** Link startup location idee tgXML. */
	public static final String location = "location";
	/** Link categories idee tgXML. */
	public static final String categories = "categories";
	/** User categories idee tgXML. */
	public static final String usercategories = "usercategories";
	/** File type description idee tgXML. */
	public static final String filetypedescription = "filetypedescription";
	/** Role idee tgXML. */
	public static final String role = "role";
	/** File types array that this application can use idee tgXML. */
	public static final String filetypes = "filetypes";
	/** Comment idee tgXML. */
	public static final String comment = "comment";
	/** Context idee tgXML. */
	public static final String context = "context";
	/** User context idee tgXML. */
	public static final String usercontext = "usercontext";
	/** MDI application idee tgXML. */
	public static final String mdiapp = "mdiapp";
	/** URL capable idee tgXML. */
	public static final String urlcapable = "urlcapable";
	/** Mimetype idee tgXML. */
	public static final String mimetype = "mimetype";
	/** Magic bytes idee tgXML. */
	public static final String magic = "magic";
	/** Extensions idee tgXML. */
	public static final String extensions = "extensions";
	/** Alias idee tgXML. */
	public static final String alias = "alias";
	/** This is a subclass of idee tgXML. */
	public static final String subclassof = "subclassof";
	/** Root XML idee tgXML. */
	public static final String rootxml = "rootxml";
	/** Priority idee tgXML. */
	public static final String priority = "priority";
	/** Type idee tgXML. */
	public static final String type = "type";
	/** Offset idee tgXML. */
	public static final String offset = "offset";
	/** Value idee tgXML. */
	public static final String value = "value";
	/** Mask idee tgXML. */
	public static final String mask = "mask";
	/** Language idee tgXML. */
	public static final String language = "language";
	/** Namespace idee tgXML. */
	public static final String namespace = "namespace";
	/** Local name idee tgXML. */
	public static final String localname = "localname";
	/** True value idee tgXML. */
	public static final String truetag = "true";
	/** Sharable marker for xml ideez. xml = shared="value" idee tgXML. */
	public static final String sharemarker = "shared";
	
	/** Group idee tgXML. */
	public static final String group = "group";
	/** Group OS idee tgXML. */
	public static final String groupos = "groupos";
	/** Groups are optional idee tgXML. */
	public static final String groupoptional = "groupoptional";
	/** Omit Group from Group dialog tree idee tgXML. */
	public static final String omitgroup = "omitgroup";
	/** Files to be installed. (Installfile) idee tgXML. */
	public static final String installationfile = "installationfile";
	/** Install-able path of an installation file. idee tgXML. */
	public static final String installpath = "installpath";
	/** Install as path idee tgXML. */
	public static final String installaspath = "installaspath";
	/** Local path idee tgXML. */
	public static final String localpath = "localpath";
	/** File size idee tgXML. */
	public static final String filesize = "filesize";
	/** Installation dir idee tgXML. */
	public static final String installationdir = "installationdir";
	/** Path of an installation directory. idee tgXML. */
	public static final String dirpath = "dirpath";
	/** Installation delete idee tgXML. */
	public static final String installationdelete = "installationdelete";
	/** Is directory idee tgXML. */
	public static final String isdir = "isdir";
	/** Author installation dir idee tgXML. */
	public static final String authorinstdir = "authorinstdir";
	/** Directory method idee tgXML. */
	public static final String dirmethod = "dirmethod";
	
	/** Custom text idee tgXML. */
	public static final String customtext = "customtext";
	
	/** Stage command idee tgXML. */
	public static final String stagecommand = "stagecommand";
	/** Command strings idee tgXML. */
	public static final String commandstring = "commandstring";
	/** OS target idee tgXML. */
	public static final String commandos = "commandos";
	
	/** Installed Files List idee tgXML. */
	public static final String installedfileslist = "installedfileslist";
	/** Installed file idee tgXML. */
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
	public static final int MENU_SETUP = 0-1;
	/**
	 * Uninstall action id. Like MENU_SETUP it stays below zero, so it can never collide with a
	 * stage index, which runs 0 to 9. Each id here also lines up with its name in setupactions at
	 * position -id-1. For example, -2 gives position 1, "Uninstall". Changing the value or the
	 * order of setupactions breaks that pairing.
	 */
	public static final int UNINSTALL_SETUP = 0-2;
	/**
	 * Uninstall-then-exit action id. It is -3, which gives setupactions position 2,
	 * "Uninstall_Exit". Another action would take -4 and be appended to setupactions to keep the
	 * pattern. The ids must stay distinct and negative.
	 */
	public static final int UNINSTALL_EXIT = 0-3;
	
}
