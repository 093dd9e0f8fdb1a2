/*
 * Stand-in for the binding to the Windows shell and registry through the native WinUtils.dll,
 * which these machines (no Windows host) lack. Everything is kept under one base folder, the
 * system property winutils.base (default <user.home>/WinUtils): the shell folders, shortcuts
 * written as small properties files, and registry-like entries in registry.properties, where a
 * key is "HIVE\path" for its default value and "HIVE\path|Name" for a named value.
 */
package SolleNix.Custom.win;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The Windows shell folders, shortcuts, file associations, startup items, uninstall entries and
 * delayed file operations, done in plain Java under the base folder.
 */
public class WinUtils {
    static List<File> exitfiles;

    static File base() {
        return new File(System.getProperty("winutils.base",System.getProperty("user.home")+File.separator+"WinUtils"));
    }

    /**
     * Returns the path of the folder name under the base folder, creating it, as the shell folders
     * always exist on Windows.
     */
    static String folder(String name) {
        File f=new File(base(),name);
        f.mkdirs();
        return f.getPath();
    }

    public static String getProgramFilesPath() {
        return folder("Program Files");
    }

    /**
     * Sets fpath[0] to the user's Start Menu Programs folder and fpath[1] to all users'.
     */
    public static void getStartMenuProgramsPath(String[] fpath) {
        fpath[0]=folder("User/Start Menu/Programs");
        fpath[1]=folder("All Users/Start Menu/Programs");
    }

    /**
     * Sets fpath[0] to the user's Desktop folder and fpath[1] to all users'.
     */
    public static void getDesktopPath(String[] fpath) {
        fpath[0]=folder("User/Desktop");
        fpath[1]=folder("All Users/Desktop");
    }

    /**
     * Fills ds with the bytes free to this user, the total bytes and the free bytes of the disk
     * holding path.
     */
    public static void getDiskFreeSpace(String path,long[] ds) {
        File f=new File(path);
        ds[0]=f.getUsableSpace();
        ds[1]=f.getTotalSpace();
        ds[2]=f.getFreeSpace();
    }

    /**
     * Writes a shortcut at path: a properties file holding target, arguments, icon, iconindex and
     * description.
     */
    public static void createShortcut(String path,String target,String arguments,String icon,int iconindex,String description) throws IOException {
        Properties p=new Properties();
        p.setProperty("target",target);
        p.setProperty("arguments",arguments);
        p.setProperty("icon",icon);
        p.setProperty("iconindex",String.valueOf(iconindex));
        p.setProperty("description",description);
        try(OutputStream out=new FileOutputStream(path)) {
            p.store(out,"Shortcut");
        }
    }

    /**
     * Replaces %1 in cmd with file and %* with args (null gives ""); the rest stays as it is.
     */
    public static String substituteWinArgs(String cmd,String file,String args) {
        if(args==null) args="";
        StringBuilder sb=new StringBuilder();
        for(int i=0;i<cmd.length();i++) {
            char c=cmd.charAt(i);
            char n=i+1<cmd.length()?cmd.charAt(i+1):0;
            if(c=='%'&&(n=='1'||n=='*')) {
                sb.append(n=='1'?file:args);
                i++;
            } else sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Registers progid under Software\Classes: gname as its description, its icon, the open verb
     * named name running cmdline, and the application key app_name with defint as its friendly
     * name. An extension (case folded, as the registry ignores case) is given to progid when its
     * set_default entry is true or it has no owner yet, with a ShellNew entry when new_keys is
     * set; otherwise progid is only added to its OpenWithProgids.
     */
    public static synchronized void createFileAssociation(String progid,String name,String cmdline,String[] extensions,String icon,int iconindex,String gname,String app_name,String defint,boolean[] set_default,boolean new_keys,boolean peruser) throws IOException {
        Properties p=load();
        String c=hive(peruser)+"Classes\\";
        p.setProperty(c+progid,gname);
        if(icon.length()>0) p.setProperty(c+progid+"\\DefaultIcon",icon+","+iconindex);
        p.setProperty(c+progid+"\\shell\\open",name);
        p.setProperty(c+progid+"\\shell\\open\\command",cmdline);
        p.setProperty(c+app_name+"|FriendlyAppName",defint);
        p.setProperty(c+app_name+"\\shell\\open\\command",cmdline);
        for(int i=0;i<extensions.length;i++) {
            String ext=c+extensions[i].toLowerCase();
            if(set_default[i]||!p.containsKey(ext)) {
                p.setProperty(ext,progid);
                if(new_keys) p.setProperty(ext+"\\ShellNew|NullFile","");
            } else p.setProperty(ext+"\\OpenWithProgids|"+progid,"");
        }
        save(p);
    }

    /**
     * Returns the command of verb for files with extension ext (".txt"), looking in the user's
     * classes before all users', or null when none is registered.
     */
    public static synchronized String getFileAssociation(String ext,String verb) throws IOException {
        Properties p=load();
        String progid=classes(p,ext.toLowerCase());
        return progid==null?null:classes(p,progid+"\\shell\\"+verb+"\\command");
    }

    /**
     * Takes extensions away from progid: an extension owned by progid loses its owner and its
     * ShellNew entry, and progid leaves its OpenWithProgids. With all, the progid and app_name
     * keys go as well.
     */
    public static synchronized void removeFileAssociation(String progid,String[] extensions,String app_name,boolean all,boolean peruser) throws IOException {
        Properties p=load();
        String c=hive(peruser)+"Classes\\";
        for(int i=0;i<extensions.length;i++) {
            String ext=c+extensions[i].toLowerCase();
            if(progid.equals(p.getProperty(ext))) {
                p.remove(ext);
                removeKey(p,ext+"\\ShellNew");
            }
            p.remove(ext+"\\OpenWithProgids|"+progid);
        }
        if(all) {
            removeKey(p,c+progid);
            removeKey(p,c+app_name);
        }
        save(p);
    }

    /**
     * Adds the value name running cmdline to the Run key, or RunOnce, RunServices or
     * RunServicesOnce as once and service say.
     */
    public static synchronized void createStartupItem(String name,String cmdline,boolean once,boolean service,boolean peruser) throws IOException {
        Properties p=load();
        p.setProperty(runKey(once,service,peruser)+"|"+name,cmdline);
        save(p);
    }

    /**
     * Removes the value name from the Run key, or RunOnce when once is set.
     */
    public static synchronized void removeStartupItem(String name,boolean once,boolean peruser) throws IOException {
        Properties p=load();
        p.remove(runKey(once,false,peruser)+"|"+name);
        save(p);
    }

    /**
     * Adds the Uninstall key name with its DisplayName, UninstallString, NoModify and NoRepair
     * values.
     */
    public static synchronized void addUninstallEntry(String name,String displayname,String command,boolean nomodify,boolean norepair,boolean peruser) throws IOException {
        Properties p=load();
        String k=hive(peruser)+"Microsoft\\Windows\\CurrentVersion\\Uninstall\\"+name;
        p.setProperty(k+"|DisplayName",displayname);
        p.setProperty(k+"|UninstallString",command);
        p.setProperty(k+"|NoModify",nomodify?"1":"0");
        p.setProperty(k+"|NoRepair",norepair?"1":"0");
        save(p);
    }

    public static synchronized void removeUninstallEntry(String name,boolean peruser) throws IOException {
        Properties p=load();
        removeKey(p,hive(peruser)+"Microsoft\\Windows\\CurrentVersion\\Uninstall\\"+name);
        save(p);
    }

    /**
     * Records path for deletion at the next restart; these machines never run it.
     */
    public static synchronized boolean deleteOnRestart(String path) throws IOException {
        return pending(path,"");
    }

    /**
     * Records the move of src onto dst at the next restart; these machines never run it.
     */
    public static synchronized boolean moveOnRestart(String src,String dst) throws IOException {
        return pending(src,dst);
    }

    /**
     * Deletes files when the program exits, longest paths first, so a folder's contents go before
     * the folder, whatever order the calls came in.
     */
    public static synchronized void deleteOnExit(File... files) {
        if(exitfiles==null) {
            exitfiles=new ArrayList<File>();
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    synchronized(WinUtils.class) {
                        exitfiles.sort((a,b)->b.getPath().length()-a.getPath().length());
                        for(File f:exitfiles) f.delete();
                    }
                }
            });
        }
        exitfiles.addAll(Arrays.asList(files));
    }

    static String hive(boolean peruser) {
        return peruser?"HKEY_CURRENT_USER\\Software\\":"HKEY_LOCAL_MACHINE\\Software\\";
    }

    /**
     * Returns the value of key under the user's classes, else under all users'.
     */
    static String classes(Properties p,String key) {
        String v=p.getProperty(hive(true)+"Classes\\"+key);
        return v!=null?v:p.getProperty(hive(false)+"Classes\\"+key);
    }

    static String runKey(boolean once,boolean service,boolean peruser) {
        return hive(peruser)+"Microsoft\\Windows\\CurrentVersion\\Run"+(service?"Services":"")+(once?"Once":"");
    }

    /**
     * Appends src and dst ("" for a delete) to PendingFileRenameOperations, a line each.
     */
    static boolean pending(String src,String dst) throws IOException {
        Properties p=load();
        String k="HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Control\\Session Manager|PendingFileRenameOperations";
        p.setProperty(k,p.getProperty(k,"")+src+"\n"+dst+"\n");
        save(p);
        return true;
    }

    /**
     * Removes key with its values and subkeys.
     */
    static void removeKey(Properties p,String key) {
        for(Object o:new ArrayList<Object>(p.keySet())) {
            String s=(String)o;
            if(s.equals(key)||s.startsWith(key+"\\")||s.startsWith(key+"|")) p.remove(s);
        }
    }

    static Properties load() throws IOException {
        Properties p=new Properties();
        File f=new File(base(),"registry.properties");
        if(f.exists()) {
            try(InputStream in=new FileInputStream(f)) {
                p.load(in);
            }
        }
        return p;
    }

    static void save(Properties p) throws IOException {
        base().mkdirs();
        try(OutputStream out=new FileOutputStream(new File(base(),"registry.properties"))) {
            p.store(out,"Registry entries kept by the WinUtils stand-in");
        }
    }
}
