package SolleNix.Custom;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * A tree of folders and files whose nodes are File objects. Children are listed when first
 * needed, through the filter and sorted with the comparator. Without a root the tree shows the
 * file-system roots.
 */
public class FileTree extends JTree {
    private final FileFilter filter;

    /**
     * singleselection: only one node at a time can be selected.
     */
    public FileTree(File root,FileFilter filter,Comparator<File> comparator,boolean singleselection) {
        super(new FileTreeModel(root,filter,comparator));
        this.filter=filter;
        setRootVisible(root!=null);
        setShowsRootHandles(true);
        if(singleselection) getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    }

    /**
     * Shows a File by its name, a file-system root by its path.
     */
    public String convertValueToText(Object value,boolean selected,boolean expanded,boolean leaf,int row,boolean hasFocus) {
        if(value instanceof File) {
            File f=(File)value;
            return f.getName().length()!=0?f.getName():f.getPath();
        }
        return super.convertValueToText(value,selected,expanded,leaf,row,hasFocus);
    }

    /**
     * Selects and scrolls to f, or to its nearest existing parent that the tree shows.
     */
    public void setSelectedFile(File f) {
        Object root=getModel().getRoot();
        ArrayList<Object> path=new ArrayList<Object>();
        File c=f.getAbsoluteFile().toPath().normalize().toFile();
        while(c!=null&&!c.equals(root)) {
            path.add(0,c);
            c=c.getParentFile();
        }
        // f lies outside the tree's root
        if(root instanceof File&&c==null) return;
        path.add(0,root);
        // Cut the path at the first folder that is missing or not shown
        for(int i=1;i<path.size();i++) {
            File p=(File)path.get(i);
            if(!p.exists()||!filter.accept(p)) {
                path.subList(i,path.size()).clear();
                break;
            }
        }
        if(path.size()<2&&!isRootVisible()) return;
        final TreePath tp=new TreePath(path.toArray());
        setSelectionPath(tp);
        scrollPathToVisible(tp);
        // A tree not yet laid out cannot scroll: scroll again once the pending layout is done
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                scrollPathToVisible(tp);
            }
        });
    }

    /**
     * Nodes are Files; the invisible root of a tree without a root is a String.
     */
    private static class FileTreeModel implements TreeModel {
        final Object root;
        final FileFilter filter;
        final Comparator<File> comparator;
        final HashMap<Object,File[]> children=new HashMap<Object,File[]>();

        FileTreeModel(File root,FileFilter filter,Comparator<File> comparator) {
            this.root=root!=null?root:"";
            this.filter=filter;
            this.comparator=comparator;
        }

        File[] getChildren(Object node) {
            File[] c=children.get(node);
            if(c==null) {
                if(node instanceof File) c=((File)node).listFiles(filter);
                else c=File.listRoots();
                if(c==null) c=new File[0];
                if(comparator!=null) Arrays.sort(c,comparator);
                children.put(node,c);
            }
            return c;
        }

        public Object getRoot() {
            return root;
        }

        public Object getChild(Object parent,int index) {
            return getChildren(parent)[index];
        }

        public int getChildCount(Object parent) {
            return getChildren(parent).length;
        }

        public boolean isLeaf(Object node) {
            return node instanceof File&&!((File)node).isDirectory();
        }

        public int getIndexOfChild(Object parent,Object child) {
            return Arrays.asList(getChildren(parent)).indexOf(child);
        }

        public void valueForPathChanged(TreePath path,Object value) {
        }

        public void addTreeModelListener(TreeModelListener l) {
        }

        public void removeTreeModelListener(TreeModelListener l) {
        }
    }
}
