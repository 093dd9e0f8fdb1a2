package SolleNix.Custom.X;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

/**
 * A Desktop Entry file: the keys of its [Desktop Entry] group.
 */
public class DesktopEntry {
    File location;
    HashMap<String,String> values=new HashMap<String,String>();

    /**
     * Reads the [Desktop Entry] group of the file.
     */
    public DesktopEntry(File location) throws IOException {
        this.location=location;
        List<String> lines=Files.readAllLines(location.toPath(),StandardCharsets.UTF_8);
        boolean ingroup=false;
        for(String line:lines) {
            if(line.startsWith("[")) {
                ingroup=line.trim().equals("[Desktop Entry]");
            } else if(ingroup&&!line.startsWith("#")&&line.indexOf('=')!=-1) {
                int pos=line.indexOf('=');
                String key=line.substring(0,pos).trim();
                // The first occurrence of a key counts
                if(!values.containsKey(key)) values.put(key,unescape(line.substring(pos+1).trim()));
            }
        }
    }

    /**
     * The entry's .desktop file.
     */
    public File getLocation() {
        return location;
    }

    /**
     * The value of a key with the string escapes resolved, or null when the entry lacks it.
     */
    public String getValue(String key) {
        return values.get(key);
    }

    /**
     * Resolves \s, \n, \t, \r and \\; other escapes, such as \; in lists, stay.
     */
    static String unescape(String value) {
        StringBuilder sb=new StringBuilder();
        for(int i=0;i<value.length();i++) {
            char c=value.charAt(i);
            if(c=='\\'&&i+1<value.length()) {
                char n=value.charAt(++i);
                switch(n) {
                    case 's': sb.append(' '); break;
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case '\\': sb.append('\\'); break;
                    default: sb.append(c).append(n);
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
