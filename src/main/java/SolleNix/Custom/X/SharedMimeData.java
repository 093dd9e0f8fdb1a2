package SolleNix.Custom.X;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The shared-mime-info database of the XDG mime folders.
 */
public class SharedMimeData {
    /**
     * The known types whose glob is "*.ext", read from globs2 (or globs) of every mime folder,
     * the user's first; an empty array when there is none. Globs without the "cs" flag match
     * regardless of case.
     */
    public static String[] getMimeType(String ext) {
        LinkedHashSet<String> result=new LinkedHashSet<String>();
        String[] folders=XUtils.getXDGMimePath();
        for(int i=0;i<folders.length;i++) {
            File globs2=new File(folders[i],"globs2");
            File globs=new File(folders[i],"globs");
            try {
                if(globs2.isFile()) {
                    // weight:type:glob[:flags]
                    for(String line:readLines(globs2)) {
                        String[] f=line.split(":");
                        if(f.length>=3&&matches(f[2],ext,f.length>3&&f[3].contains("cs"))) result.add(f[1]);
                    }
                } else if(globs.isFile()) {
                    // type:glob
                    for(String line:readLines(globs)) {
                        String[] f=line.split(":",2);
                        if(f.length==2&&matches(f[1],ext,false)) result.add(f[0]);
                    }
                }
            } catch(IOException e) {
                // An unreadable folder adds nothing
            }
        }
        return result.toArray(new String[result.size()]);
    }

    static List<String> readLines(File f) throws IOException {
        List<String> lines=Files.readAllLines(f.toPath(),StandardCharsets.UTF_8);
        lines.removeIf(line -> line.startsWith("#"));
        return lines;
    }

    static boolean matches(String glob,String ext,boolean casesensitive) {
        String pattern="*."+ext;
        return casesensitive?glob.equals(pattern):glob.equalsIgnoreCase(pattern);
    }

    /**
     * Runs update-mime-database on the mime folder. Its packages folder is made first: an
     * uninstall that removed the last package removes the emptied folder too, and without it
     * update-mime-database fails and keeps the removed types.
     */
    public static void updateMimeDatabase(File folder) {
        new File(folder,"packages").mkdir();
        XUtils.run("update-mime-database",folder.getPath());
    }

    /**
     * Runs update-mime-database on every existing mime folder, the user's and the system ones a
     * system-wide installation writes to (a folder this user may not change is left as it is).
     */
    public static void updateMimeDatabase() {
        String[] folders=XUtils.getXDGMimePath();
        for(int i=0;i<folders.length;i++) {
            if(new File(folders[i]).isDirectory()) updateMimeDatabase(new File(folders[i]));
        }
    }
}
