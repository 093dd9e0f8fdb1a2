package SolleNix.Custom.X;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Helpers for freedesktop.org desktops: the folders of the XDG Base Directory specification and
 * the writing of Desktop Entry files.
 */
public class XUtils {
    /** Characters that make the Desktop Entry specification quote an Exec argument. */
    static final String RESERVED=" \t\n\"'\\><~|&;$*?#()`";

    /**
     * The value of an environment variable, or def when it is unset or empty.
     */
    static String getEnv(String name,String def) {
        String value=System.getenv(name);
        if(value==null||value.length()==0) return def;
        return value;
    }

    /**
     * The user's folder home/suffix first, then suffix inside each folder of the ':'-separated
     * list dirs.
     */
    static String[] getPath(String home,String dirs,String suffix) {
        ArrayList<String> result=new ArrayList<String>();
        result.add(new File(home,suffix).getPath());
        String[] dirarr=dirs.split(":");
        for(int i=0;i<dirarr.length;i++) {
            if(dirarr[i].length()>0) result.add(new File(dirarr[i],suffix).getPath());
        }
        return result.toArray(new String[result.size()]);
    }

    static String[] getDataPath(String suffix) {
        String home=getEnv("XDG_DATA_HOME",new File(System.getProperty("user.home"),".local/share").getPath());
        return getPath(home,getEnv("XDG_DATA_DIRS","/usr/local/share/:/usr/share/"),suffix);
    }

    static String[] getConfigPath(String suffix) {
        String home=getEnv("XDG_CONFIG_HOME",new File(System.getProperty("user.home"),".config").getPath());
        return getPath(home,getEnv("XDG_CONFIG_DIRS","/etc/xdg"),suffix);
    }

    /**
     * The applications folders: $XDG_DATA_HOME/applications first, then those of $XDG_DATA_DIRS.
     */
    public static String[] getXDGApplicationsPath() {
        return getDataPath("applications");
    }

    /**
     * The shared-mime-info folders: $XDG_DATA_HOME/mime first, then those of $XDG_DATA_DIRS.
     */
    public static String[] getXDGMimePath() {
        return getDataPath("mime");
    }

    /**
     * The autostart folders: $XDG_CONFIG_HOME/autostart first, then those of $XDG_CONFIG_DIRS.
     */
    public static String[] getXDGAutostartPath() {
        return getConfigPath("autostart");
    }

    /**
     * The menu folders: $XDG_CONFIG_HOME/menus first, then those of $XDG_CONFIG_DIRS.
     */
    public static String[] getXDGMenuPath() {
        return getConfigPath("menus");
    }

    /**
     * Runs a program and waits for it; its output is dropped and a missing program does nothing.
     */
    static void run(String... command) {
        try {
            ProcessBuilder pb=new ProcessBuilder(command);
            pb.redirectErrorStream(true);
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            pb.start().waitFor();
        } catch(IOException e) {
            // The program is not installed
        } catch(InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Runs update-desktop-database on the folder.
     */
    public static void updateDesktopDatabase(File folder) {
        run("update-desktop-database",folder.getPath());
    }

    /**
     * Writes the Desktop Entry dl, replacing an existing one, and returns it.
     */
    public static File createDesktopLink(File dl,String name,File program,String arguments,String categories,String icon,String comment,String cmd,String mimetypes,boolean nodisplay,boolean terminal) throws IOException {
        return createDesktopLink(dl,name,program,arguments,categories,icon,comment,cmd,mimetypes,nodisplay,terminal,false);
    }

    /**
     * Writes the Desktop Entry dl and returns it. cmd empty runs the program itself; cmd naming a
     * .desktop file runs that entry's Exec with the program in place of its file field codes;
     * any other cmd is a command line the program is appended to. The arguments follow, and with
     * mimetypes a %f for the opened file. When keepexisting is set and dl exists, it is written
     * over only when it holds this same entry but for its MimeType (written by an earlier run of
     * the installation or the setup program); else null is returned.
     */
    public static File createDesktopLink(File dl,String name,File program,String arguments,String categories,String icon,String comment,String cmd,String mimetypes,boolean nodisplay,boolean terminal,boolean keepexisting) throws IOException {
        // An entry rewritten without categories, as an association rewrites its launcher, keeps its own
        if(categories==null&&!keepexisting&&dl.isFile()) categories=new DesktopEntry(dl).getValue("Categories");
        boolean hasmime=mimetypes!=null&&mimetypes.length()>0;
        String exec=getExec(program,cmd);
        if(arguments!=null&&arguments.length()>0) exec+=" "+arguments;
        if(hasmime) exec+=" %f";

        StringBuilder sb=new StringBuilder();
        sb.append("[Desktop Entry]\n");
        sb.append("Type=Application\n");
        sb.append("Name="+escape(name)+"\n");
        if(comment!=null&&comment.length()>0) sb.append("Comment="+escape(comment)+"\n");
        if(icon!=null&&icon.length()>0) sb.append("Icon="+escape(icon)+"\n");
        if(categories!=null&&categories.length()>0) sb.append("Categories="+toList(categories)+"\n");
        sb.append("Exec="+escape(exec)+"\n");
        if(hasmime) sb.append("MimeType="+toList(mimetypes)+"\n");
        sb.append("NoDisplay="+nodisplay+"\n");
        sb.append("Terminal="+terminal+"\n");
        if(keepexisting&&dl.exists()) {
            String old=new String(Files.readAllBytes(dl.toPath()),StandardCharsets.UTF_8);
            if(!old.replaceAll("MimeType=.*\n","").equals(sb.toString().replaceAll("MimeType=.*\n",""))) return null;
        }
        Writer w=new OutputStreamWriter(new FileOutputStream(dl),StandardCharsets.UTF_8);
        try {
            w.write(sb.toString());
        } finally {
            w.close();
        }
        return dl;
    }

    /**
     * The command line, before the string escapes of the file, that runs program through cmd.
     */
    static String getExec(File program,String cmd) throws IOException {
        String prog=quote(program.getPath());
        // "<link>" asks for the program itself, as it does on the other systems
        if(cmd==null||cmd.length()==0||cmd.equals("<link>")) return prog;
        File entry=new File(cmd);
        if(!cmd.endsWith(".desktop")||!entry.isFile()) return cmd+" "+prog;
        String exec=new DesktopEntry(entry).getValue("Exec");
        if(exec==null) return prog;
        StringBuilder sb=new StringBuilder();
        boolean found=false;
        for(int i=0;i<exec.length();i++) {
            char c=exec.charAt(i);
            if(c=='%'&&i+1<exec.length()) {
                char code=exec.charAt(++i);
                if("fFuU".indexOf(code)!=-1) {
                    sb.append(prog);
                    found=true;
                } else {
                    // %% and the other field codes stay as they are
                    sb.append(c).append(code);
                }
            } else {
                sb.append(c);
            }
        }
        if(!found) sb.append(" "+prog);
        return sb.toString();
    }

    /**
     * One Exec argument: double quoted when it holds a reserved character, with '%' doubled.
     */
    static String quote(String arg) {
        boolean reserved=false;
        for(int i=0;i<arg.length();i++) {
            if(RESERVED.indexOf(arg.charAt(i))!=-1) reserved=true;
        }
        StringBuilder sb=new StringBuilder();
        if(reserved) sb.append('"');
        for(int i=0;i<arg.length();i++) {
            char c=arg.charAt(i);
            if(reserved&&"\"`$\\".indexOf(c)!=-1) sb.append('\\');
            if(c=='%') sb.append('%');
            sb.append(c);
        }
        if(reserved) sb.append('"');
        return sb.toString();
    }

    /**
     * The string escapes of a Desktop Entry value.
     */
    static String escape(String value) {
        if(value==null) return "";
        return value.replace("\\","\\\\").replace("\n","\\n").replace("\t","\\t").replace("\r","\\r");
    }

    /**
     * A ';'-separated list with the trailing ';' the specification asks for.
     */
    static String toList(String list) {
        return list.endsWith(";")?list:list+";";
    }
}
