package SolleNix.Custom;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.ListSelectionModel;

/**
 * A list of the children of several folders merged by name: each element is a List<File> of
 * the same-named entries, in the order of the folders, and its toString() is that name.
 */
public class MergedFileList extends JList<List<File>> {
    /**
     * Lists the children of folders that filter accepts, sorted with comparator (which gets the
     * List<File> elements). singleselection: only one element at a time can be selected.
     */
    public MergedFileList(File[] folders,FileFilter filter,Comparator<? super List<File>> comparator,boolean singleselection) {
        super(merge(folders,filter,comparator));
        if(singleselection) setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    private static Vector<List<File>> merge(File[] folders,FileFilter filter,Comparator<? super List<File>> comparator) {
        LinkedHashMap<String,List<File>> byname=new LinkedHashMap<String,List<File>>();
        for(int i=0;i<folders.length;i++) {
            File[] children=folders[i].listFiles(filter);
            if(children==null) continue;
            for(int j=0;j<children.length;j++) {
                List<File> entry=byname.get(children[j].getName());
                if(entry==null) {
                    entry=new NamedFileList(children[j].getName());
                    byname.put(children[j].getName(),entry);
                }
                entry.add(children[j]);
            }
        }
        Vector<List<File>> elements=new Vector<List<File>>(byname.values());
        if(comparator!=null) Collections.sort(elements,comparator);
        return elements;
    }

    /**
     * The same-named entries of the merged folders, shown by their name.
     */
    private static class NamedFileList extends ArrayList<File> {
        private final String name;

        NamedFileList(String name) {
            this.name=name;
        }

        public String toString() {
            return name;
        }
    }
}
