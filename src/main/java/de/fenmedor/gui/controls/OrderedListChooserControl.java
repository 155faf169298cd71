package de.fenmedor.gui.controls;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.StyledButton;
import de.fenmedor.gui.tools.Selectable;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Element2;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ChangeListener;

/**
 * This control displays two lists containing objects of the same type. The objects
 * in the first list are not part of the future selection, the objects in the second
 * list are in the future selection. The objects can be selected by using buttons.
 * <p />
 * WICHTIG: Die Elemente sollten nicht von equals gebrauch machen, sondern nur 
 * vom Namen bestimmt sein (oder objectid oder aehnl.).
 * </p>
 */
public class OrderedListChooserControl extends AbstractControl implements Selectable {

    //
    // member variables
    //
    
    private String leftHeader = I18N.get("GUI").getString("OrderedListChooserControl.notChosen");
    private String rightHeader = I18N.get("GUI").getString("OrderedListChooserControl.chosen");
    
    /**
     * Full set of offerable items; setSelection derives the available list as this list minus the
     * chosen one, so items missing here never appear on the left.
     */
    private List items;

    /**
     * Both models keep their items ordered by the comparator, so addSorted and binary search
     * depend on that order being kept.
     */
    private SortedListModel availableModel;
    private SortedListModel chosenModel;

    /**
     * This list reflects <code>chosenModel</code>.
     */
    private JList chosenList;
    /**
     * This list reflects <code>availableModel</code>.
     */
    private JList availableList;
    private JButton leftButton;
    private JButton rightButton;

    /**
     * Action invoked by pressing the button remove.
     */
    private final ActionListener leftAction = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            int[] indices = chosenList.getSelectedIndices();
            if (indices.length <= 0)
                return;
            
            // merke das letzte idx
            Object leadObject = chosenModel.getElementAt(indices[indices.length - 1]);
            
            for (int i=0; i<indices.length;i++)
            {
                // addSorted skips an item the comparator finds already present, so a duplicate
                // name is dropped rather than shown twice.
                availableModel.addSorted(chosenModel.getElementAt(indices[i]));
            }
            // Must run after the copy loop; removing first would make getElementAt return other
            // items or null for the selected indices.
            chosenModel.removeIndices(indices);
            
            // Follows the moved lead item to its sorted position in the other list and scrolls it
            // into view.
            availableList.setSelectedValue(leadObject, true);
            
            
            // logik für bestimmung der selektion nach dem entfernen
            int chosenSize = chosenModel.getSize();
            // Picks the row just after the removed block, shifted up by the number removed.
            // Example: removing indices 2,3,4 gives 4 + 1 - 3 = 2, the item that followed the
            // block.
            int selectIdx = indices[indices.length - 1] + 1 - indices.length;
            if (chosenSize > 0)
            {
                if (selectIdx >= 0 && selectIdx < chosenSize)
                {
                    chosenList.setSelectedIndex(selectIdx);
                }
                else
                {
                    // When the removed block was at the end, falls back to the new last row.
                    chosenList.setSelectedIndex(chosenSize - 1);
                }
            }
            
            // Selects the first row of any non-empty list that was left with no selection.
            refresh(null);
        }
    };

    /**
     * Action invoked by pressing the button add.
     */
    private final ActionListener rightAction = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            int[] indices = availableList.getSelectedIndices();
            if (indices.length <= 0)
                return;
            
            // merke das letzte idx
            Object leadObject = availableModel.getElementAt(indices[indices.length - 1]);
            
            for (int i=0; i<indices.length; i++)
            {
                chosenModel.addSorted(availableModel.getElementAt(indices[i]));
            }            
            
            // Same order as the remove action: copy all selected items first, then remove by
            // index.
            availableModel.removeIndices(indices);
            
            chosenList.setSelectedValue(leadObject, true);
            
            
            // logik für bestimmung der selektion nach dem entfernen
            int availableSize = availableModel.getSize();
            // Same rule as the remove action: the row after the removed block, or the last row
            // when that falls off the end.
            int selectIdx = indices[indices.length - 1] + 1 - indices.length;
            if (availableSize > 0)
            {
                if (selectIdx >= 0 && selectIdx < availableSize)
                {
                    availableList.setSelectedIndex(selectIdx);
                }
                else
                {
                    availableList.setSelectedIndex(availableSize - 1);
                }
            }
            refresh(null);
        }
    };


    private final JComponent presentation;

    //
    // methods
    //
    
    public OrderedListChooserControl() {
        //
        // chosenModel
        //
        chosenModel = new SortedListModel(new ArrayList());
        chosenList = new JList(chosenModel);
        chosenList.setCellRenderer(new DefaultListCellRenderer());
        chosenList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        chosenList.setEnabled(true);
        
        chosenList.setFixedCellWidth(80);
        
        //
        // availableModel
        //
        availableModel = new SortedListModel(new ArrayList());
        availableList = new JList(availableModel);
        availableList.setCellRenderer(new DefaultListCellRenderer());
        availableList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        availableList.setEnabled(true);
        
        availableList.setFixedCellWidth(80);
        
        
        //
        // buttons
        //
        leftButton = new StyledButton("<<");
        leftButton.addActionListener(leftAction);
        rightButton = new StyledButton(">>");
        rightButton.addActionListener(rightAction);
        presentation = createLayout();
    }

    public OrderedListChooserControl(List items) {
        this();
        setAbstraction(items);
    }

    public Object getAbstraction() {
        return items;
    }

    public void setAbstraction(Object abstraction) {
        // Anything that is not a List, null included, is treated as an empty item set.
        if (abstraction instanceof List)
            items = (List) abstraction;
        else
            items = new ArrayList();
        // Clears the chosen side, so every item starts on the available side.
        setSelection(new ArrayList());
    }

    private JComponent createLayout() {
        // declare form
        String columnsSpec = "7dlu,max(120dlu;pref), 10dlu, max(40;pref), 10dlu, max(120dlu;pref), 7dlu";
        // Rows 4 to 12 hold both lists; the buttons sit in rows 7 and 9 of the middle column.
        String rowsSpec =    "10dlu, pref, 5dlu, max(60;pref), pref, 5dlu,  pref, 5dlu, pref, 5dlu, pref, max(70;pref), 10dlu";
        
        //
        // Liste 1
        //
        JScrollPane listScrollPane1 = new JScrollPane(availableList);
        listScrollPane1.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        listScrollPane1.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        listScrollPane1.setEnabled(true);
        

        //
        // Liste 2
        //
        
        JScrollPane listScrollPane2 = new JScrollPane(chosenList);
        
        listScrollPane2.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        listScrollPane2.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        listScrollPane2.setEnabled(true);       

        // build presentation
        FormLayout layout = new FormLayout(columnsSpec, rowsSpec);
        CellConstraints cc = new CellConstraints();
        PanelBuilder builder = new PanelBuilder(layout);
        
        // Headers are read once, here in the constructor, so setLeftColumnHeader and
        // setRightColumnHeader afterwards do not change the labels shown.
        builder.add(new DecisiveLabel(leftHeader), cc.xy(2, 2));
        builder.add(new DecisiveLabel(rightHeader), cc.xy(6, 2));
        builder.add(listScrollPane1, cc.xywh(2, 4, 1, 9));
        builder.add(listScrollPane2, cc.xywh(6, 4, 1, 9));
        builder.add(leftButton, cc.xy(4, 7));
        builder.add(rightButton, cc.xy(4, 9));
        
        JComponent presentation = new JPanel();
        presentation.setLayout(new BorderLayout());
        
        presentation.add(builder.getPanel(), BorderLayout.CENTER);
        
        return presentation;
    }

    public JComponent getPresentation() {
        return presentation;
    }

    public void dispose() {
        leftButton.removeActionListener(leftAction);
        rightButton.removeActionListener(rightAction);
    }

    public void refresh(Object model) {
        // nichts mehr ausgewählt ?
        
        if (chosenModel.getSize() > 0 && chosenList.getSelectedIndices().length == 0)
        {
            // setze erstes drin
            chosenList.setSelectedIndex(0);
        }

        if (availableModel.getSize() > 0 && availableList.getSelectedIndices().length == 0)
        {
            // setze erstes drin
            availableList.setSelectedIndex(0);
        }
        
        this.presentation.revalidate();
        this.presentation.repaint();
    }

    public Object getSelection() {
        return chosenModel.copyItems();
    }

    public void setSelection(Object selection) {
        if (selection instanceof List)
            chosenModel.setItems((List) selection);
        else
            chosenModel.clear();
        
        // removeAll uses equals, while the models order and deduplicate by name; the class comment
        // asks that elements be identified by name for this reason.
        List availableProjections = new ArrayList(items);
        availableProjections.removeAll(chosenModel.copyItems());
        
        availableModel.setItems(availableProjections);
        
        refresh(null);
    }

    public void addSelectionListener(ChangeListener l) {
        // No listeners are supported; callers must read getSelection.
        throw new RuntimeException("nyi");
    }

    public void removeSelectionListener(ChangeListener l) {
        throw new RuntimeException("nyi");
    }
    
    
    /**
     * Change the header for the first list
     * 
     * @param name
     */
    public void setLeftColumnHeader(String name) {
        // A null name is ignored and the current header kept.
        if (name != null)
            this.leftHeader = name;
    }

    /**
     * Change the header for the second list
     * 
     * @param name
     */
    public void setRightColumnHeader(String name) {
        if (name != null)
            this.rightHeader = name;        
    }        
    
    /**
     * Sorted list model.
     */
    protected static class SortedListModel extends AbstractListModel implements ListModel {

        //
        // Fields
        //

        private ArrayList items;


        /**
         * Comparator, which compares the names. 
         */
        private Comparator comparator = new Comparator() {
            
            //
            // methods
            //

            /* (non-Javadoc)
             * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
             */
            public int compare(Object o1, Object o2) {
                // Strings compare directly; Element2 compares by toString. Any other pairing
                // returns 2, a fixed "greater" that does not give a consistent order.
                if (o1 instanceof String && o2 instanceof String)
                    return ((String)o1).compareTo((String)o2);
                else if (o1 instanceof Element2 && o2 instanceof Element2) {
                    String name1 = o1.toString();
                    String name2 = o2.toString();
                    return name1.compareTo(name2);
                }
                
                return 2;
            }

            /**
             * Always returns false.
             * @see java.util.Comparator#equals(java.lang.Object)
             */
            public boolean equals(Object obj) {
                return false;
            }
        };
         
        //
        // Constructors
        //

        public SortedListModel(List items) {
            // Sorts a copy, so the caller's list is left unchanged.
            Object[] itemArray = items.toArray();
            Arrays.sort(itemArray, comparator);
            this.items = new ArrayList();
            for (int i=0; i<itemArray.length; i++)
                this.items.add(itemArray[i]);
            fireContentsChanged(this, 0, this.items.size());
        }

        //
        // methods
        //

        /**
         * Return the size of the list.
         */
        public int getSize() {
            return items.size();
        }

        /**
         * Return the item with idx.
         */
        public Object getElementAt(int idx) {
            // Out-of-range indices return null instead of throwing.
            if (idx < 0 || idx >= getSize())
                return null;
            return items.get(idx);
        }
        
        /**
         * Search for the index of an object in the list.
         * @param object    given object
         * @return index of the object. -1 if not found
         */
        public int indexOf(Object object) {
            int size = getSize();
            for (int i=0; i<size; i++)
                if (object.equals(items.get(i)))
                    return i;
            return -1;
        }

        /**
         * Remove all items with the given indices. 
         * 
         * @param indices       array containing indices
         */
        public void removeIndices(int[] indices) {
            // Runs backwards so earlier removals do not shift the positions still to be removed;
            // the indices must be ascending, as JList.getSelectedIndices returns them.
            for (int i=indices.length-1; i>=0; i--)
                removeIndex(indices[i]);
        }
        
        /**
         * Remove the item with the given idx. The event is fired automatically.
         * 
         * @param idx   idx of target item
         */
        
        public void removeIndex(int idx) {
            if (idx < 0 || idx >= getSize())
                return;
            items.remove(idx);        
            fireIntervalRemoved(this, idx, idx);
        }
        
        /**
         * Add the given item at the right sorted position. The event is fired automatically.
         * 
         * @param item      item to be added 
         */
        public boolean addSorted(Object item) {
            // Binary search requires the list to be sorted by the same comparator; a negative
            // result encodes the insertion point as -(point) - 1.
            int addIdx = Arrays.binarySearch(items.toArray(), item, comparator);
            
            // already in list
            if (addIdx >= 0)
                return false;
            
            // Example: a result of -3 means insert at index 2.
            items.add(-1 - addIdx, item);
            
            fireIntervalAdded(this, -1 - addIdx, -1 - addIdx);            
            return true;
        }        
        
        /**
         * Set the given list as the list of items.
         * @param items the list to be set as the list of items.
         */
        public void setItems(List items) {
            Object[] itemArray = items.toArray();
            Arrays.sort(itemArray, comparator);
            clear();
            for (int i=0; i<itemArray.length; i++)
                this.items.add(itemArray[i]);
            fireContentsChanged(this, 0, this.items.size());
        }
        
        /**
         * Return an list with copies of all elements.
         * @return a list containing all elements.
         */
        public List copyItems() {
            return new ArrayList(items);
        }
        
        /**
         * Remove all elements.
         */
        public void clear() {
            // The last index is taken before clearing; an empty list fires no event.
            int n = items.size() - 1;
            items.clear();
            if (n >= 0)
                fireIntervalRemoved(this, 0, n);
        }
    }
}
