package SolleNix.Custom.X;

import SolleNix.Custom.SolleNixUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The installed applications and the MIME types they open, from the .desktop files of the XDG
 * applications folders.
 */
public class DesktopMimeData {
    ArrayList<DesktopEntry> entries=new ArrayList<DesktopEntry>();

    /**
     * Reads the applications folders. An entry of the user's folder hides a system one with the
     * same desktop file ID; hidden entries and entries without MimeType are left out.
     */
    public static DesktopMimeData getXDGDesktopMimeData() {
        DesktopMimeData result=new DesktopMimeData();
        HashSet<String> ids=new HashSet<String>();
        String[] folders=XUtils.getXDGApplicationsPath();
        for(int i=0;i<folders.length;i++) {
            result.read(new File(folders[i]),"",ids);
        }
        return result;
    }

    /**
     * Reads the .desktop files below folder; prefix is the desktop file ID part of the folder.
     */
    void read(File folder,String prefix,HashSet<String> ids) {
        File[] files=folder.listFiles();
        if(files==null) return;
        Arrays.sort(files);
        for(int i=0;i<files.length;i++) {
            String id=prefix+files[i].getName();
            if(files[i].isDirectory()) {
                read(files[i],id+"-",ids);
            } else if(id.endsWith(".desktop")&&ids.add(id)) {
                try {
                    DesktopEntry entry=new DesktopEntry(files[i]);
                    if(!"true".equals(entry.getValue("Hidden"))&&entry.getValue("MimeType")!=null) entries.add(entry);
                } catch(IOException e) {
                    // An unreadable entry is left out
                }
            }
        }
    }

    /**
     * The applications that open a file of this name's type, the type found by the longest
     * extension the mime database knows ("a.tar.gz" tries "tar.gz", then "gz"); null when none.
     */
    public DesktopEntry[] getDesktopEntriesForFile(String name) {
        List<String> types=null;
        String[] extensions=SolleNixUtils.extractExtensions(name);
        for(int i=0;i<extensions.length&&types==null;i++) {
            String[] found=SharedMimeData.getMimeType(extensions[i]);
            if(found.length>0) types=Arrays.asList(found);
        }
        if(types==null) return null;
        ArrayList<DesktopEntry> result=new ArrayList<DesktopEntry>();
        for(DesktopEntry entry:entries) {
            String[] mime=entry.getValue("MimeType").split(";");
            for(int i=0;i<mime.length;i++) {
                if(types.contains(mime[i])) {
                    result.add(entry);
                    break;
                }
            }
        }
        if(result.isEmpty()) return null;
        return result.toArray(new DesktopEntry[result.size()]);
    }
}
