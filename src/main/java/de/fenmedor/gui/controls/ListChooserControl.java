/*
 * Lets the user pick several items from a list passed to setAbstraction, shown in a JList under a
 * header label. The items are loaded into listModel. getSelection and setSelection convert between
 * item lists and list indices through getListForIndices and getIndicesForList. Every
 * setAbstraction clears the selection, and refresh then selects the first item if there is one.
 * Path items are shown with a polarity letter in front.
 */
package de.fenmedor.gui.controls;

import de.fenmedor.AppUtils;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.tools.Selectable;
import de.fenmedor.model.elems.Path;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeListener;

public class ListChooserControl extends AbstractControl implements Selectable {

  private final JComponent presentation;
  private final OrderedListChooserControl.SortedListModel listModel = new OrderedListChooserControl.SortedListModel(new ArrayList());
  private List items;
  private final JList list = new JList();
  private final JLabel headerLabel = new DecisiveLabel();

  public ListChooserControl() {
    // Path values with polarity 0 show as "R: text" and with polarity 1 as "B: text"; any other
    // polarity, and any other value, shows only its toString.
    list.setCellRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(JList list,
                                                    Object value,
                                                    int index,
                                                    boolean isSelected,
                                                    boolean cellHasFocus) {
        Component result = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (value instanceof Path) {
          String polaritySymbol = "";
          int polarity = ((Path) value).getPolarity();
          if (0 == polarity)
            polaritySymbol = "R";
          else if (1 == polarity)
            polaritySymbol = "B";
          if (!"".equals(polaritySymbol))
            setText(polaritySymbol + ": " + value.toString());
          else
            setText(value.toString());
        } else
          setText(value.toString());
        return result;
      }
    });
    list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

    presentation = createPresentation();


  }

  public JComponent createPresentation() {
    JComponent panel = new JPanel(new BorderLayout());
    panel.add(headerLabel, BorderLayout.NORTH);
    panel.add(new JScrollPane(list), BorderLayout.CENTER);

    // Preferred size is 1100×130 on Windows Vista and 950×130 elsewhere.
    int width = 1100;
    if (!AppUtils.isWindowsVista())
      width = 950;
    panel.setPreferredSize(new Dimension(width, 130));
    return panel;
  }


  public Object getSelection() {
    return getListForIndices(list.getSelectedIndices());
  }

  /**
   * A List selects the matching items; anything else selects index 0. Either way refresh runs
   * afterwards.
   */
  public void setSelection(Object model) {
    if (model instanceof List)
      list.setSelectedIndices(getIndicesForList((List) model));
    else
      list.setSelectedIndex(0);
    refresh(null);
  }

  public void addSelectionListener(ChangeListener listener) {
    throw new RuntimeException("nyi");
  }

  public void removeSelectionListener(ChangeListener listener) {
    throw new RuntimeException("nyi");
  }

  public Object getAbstraction() {
    return items;
  }

  /**
   * A non-List model becomes an empty list. The empty selection that follows yields no indices,
   * which clears the selection; refresh then selects index 0 when items exist.
   */
  public void setAbstraction(Object model) {

    if (model instanceof List)
      items = (List) model;
    else
      items = new ArrayList();
    listModel.setItems(items);
    setSelection(new ArrayList());
  }

  public JComponent getPresentation() {
    return presentation;
  }

  public void dispose() {
  }

  /**
   * The list model is set again and the saved indices are restored. With a non-empty model and no
   * selection, the first item is selected.
   */
  public void refresh(Object sender) {
    int[] selectedIndices = list.getSelectedIndices();
    list.setModel(listModel);
    list.setSelectedIndices(selectedIndices);
    if ((listModel.getSize() > 0) && (list.getSelectedIndex() == -1))
      list.setSelectedIndex(0);
    presentation.revalidate();
    presentation.repaint();
  }

  public void setColumnHeader(String string) {
    headerLabel.setText(string);
    presentation.revalidate();
    presentation.repaint();
  }

  /**
   * Walks items in their own order and looks up each selected one in listModel. For example, items
   * [a, b, c] with selection [c, a] give [indexOf(a), indexOf(c)]; selected objects that are not
   * in items are ignored.
   */
  private int[] getIndicesForList(List selection) {
    Iterator iter = items.iterator();
    List indices = new ArrayList();
    while (iter.hasNext()) {
      Object next = iter.next();
      if (selection.contains(next))
        indices.add(new Integer(listModel.indexOf(next)));
    }
    int[] arrIndices = new int[indices.size()];
    int i = 0;
    Iterator iter2 = indices.iterator();
    while (iter2.hasNext()) {
      arrIndices[i] = ((Integer) iter2.next()).intValue();
      i++;
    }
    return arrIndices;
  }

  /**
   * Maps each index back to its element in listModel, in the order the indices are given.
   */
  private List getListForIndices(int[] indices) {
    List result = new ArrayList();
    for (int i = 0; i < indices.length; i++) {
      result.add(listModel.getElementAt(indices[i]));
    }
    return result;
  }


}
