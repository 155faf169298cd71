/*
 * Edits the list found at propertyPath on the model as a column of one-line text rows, each bound
 * to the name of one list item. refresh rebuilds every row when called with null or the model
 * itself, and otherwise passes the call to the existing rows. setAbstraction swaps the model and
 * re-attaches the property change listener. The toolbar from getEditor holds two actions. Add
 * creates an itemClass instance and hands it to the element that owns the list. Remove drops the
 * item whose row has focus and then rebuilds the rows.
 */
package de.fenmedor.gui.controls;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.swing.DecisiveTextArea;
import de.fenmedor.model.elems.Element2;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.border.Border;

import org.apache.commons.beanutils.PropertyUtils;

public class ListControl extends AbstractGenericControl {

  /**
   * Rows borrow a plain JTextField's border so that they look like text fields.
   */
  private static final Border defaultBorder =
          (new JTextField()).getBorder();

  private final ScreenState2 screenState;


  protected String propertyPath;
  protected Class itemClass;

  private JToolBar toolBar;
  private IDecisiveAction addAction;
  private IDecisiveAction removeAction;

  protected final List rows = new ArrayList();

  private final String controlName = "ListControl";


  private GridBagConstraints g;
  private int gridX;
  private int gridY;
  private int gridSpan;

  public ListControl(Object model, Class itemClass) {
    this(null, 0, 0, 0, model, itemClass, "");
  }

  public ListControl(Object model, Class itemClass, String propertyPath) {
    this(null, 0, 0, 0, model, itemClass, propertyPath);
  }

  public ListControl(ScreenState2 screenState, int x, int y, int span, Object model, Class itemClass, String propertyPath) {
    this.screenState = screenState;
    this.gridX = x;
    this.gridY = y;
    this.gridSpan = span;

    this.itemClass = itemClass;
    this.propertyPath = propertyPath;
    // presentation, g and propertyPath must all be set before setAbstraction, because it calls
    // refresh, which reads the path and inserts rows into presentation.
    presentation = new JPanel(new GridBagLayout());
    g = createGBC();

    setAbstraction(model);
    final Element2 element = (Element2) model;
    final int lastDot = this.propertyPath.lastIndexOf('.');
    // When the path contains a dot, the name is the part after the last dot.
    final String propertyName = lastDot == -1 ? this.propertyPath : this.propertyPath.substring(lastDot + 1, this.propertyPath.length());
    addAction = new AbstractDecisiveAction(controlName + ".add") {
      public void actionPerformed(ActionEvent e) {
        try {
          // itemClass needs an accessible no-argument constructor; if creating the instance fails,
          // the stack trace is printed and nothing is added.
          Element2 item = (Element2) ListControl.this.itemClass.newInstance();
          listOwner(lastDot).addProperty(propertyName, item);
        } catch (InstantiationException e1) {
          e1.printStackTrace();
        } catch (IllegalAccessException e1) {
          e1.printStackTrace();
        }
      }
    };
    removeAction = new AbstractDecisiveAction(controlName + ".remove") {
      public void actionPerformed(ActionEvent e) {
        // Rows are built in list order, so the focused row's index is also the item's index in the
        // owner's list.
        int currentRow = ListControl.this.currentRow();
        if (currentRow >= 0) {
          Element2 current = listOwner(lastDot);
          List items = ((List) current.getProperty(propertyName));
          Object itemToRemove = items.get(currentRow);
          current.removeProperty(propertyName, itemToRemove);
          ListControl.this.refresh(null);
        }
      }
    };


  }

  /**
   * The element holding the list: the model, or for a dotted path the element before the last dot.
   */
  private Element2 listOwner(int lastDot) {
    // With no dot the model itself owns the list; otherwise the owner is read at the part of the
    // path before the last dot, and any read failure becomes an IllegalStateException.
    if (lastDot == -1) return (Element2) model;
    try {
      return (Element2) PropertyUtils.getProperty(model, propertyPath.substring(0, lastDot));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private GridBagConstraints createGBC() {
    //create grid constraints
    GridBagConstraints g = new GridBagConstraints();
    g.gridx = 0;
    g.gridy = 0;
    g.gridheight = 1;
    g.gridwidth = 1;
    g.anchor = g.NORTHWEST;
    g.fill = g.HORIZONTAL;
    g.weightx = 1.0;
    g.weighty = 1.0;
    //return constraints
    return g;
  }


  /**
   * Returns the position of the first row whose presentation has focus, or -1 when no row has
   * focus.
   */
  private int currentRow() {
    int index = 0;
    Iterator rowIt = rows.iterator();
    while (rowIt.hasNext()) {
      Control row = (Control) rowIt.next();
      if (row.getPresentation().hasFocus()) return index;
      else {
        index++;
      }
    }
    return -1;
  }


  private void insert(JComponent component) {

    component.setBorder(ListControl.defaultBorder);
    presentation.add(component, g);
    // Each inserted row moves g one cell down, so the rows stack vertically in a single column.
    g.gridy++;
  }

  @Override
  public void setAbstraction(Object model) {
    // Runs while this.model still holds the previous model.
    removePCListener();
    this.model = model;
    if (this.model != null) {
      refresh(null);
      pcListenerRemover = getPCListenerRemover();
      if (pcListenerRemover != null) {
        addPCListener();      // create new property change listener for the new model
      }
    } else {
      pcListenerRemover = null;
    }
  }

  public void refresh(Object source) {
    if (model == null) {
      return;
    }
    // A null source or the model itself means the list may have changed size, so all rows are
    // rebuilt. Any other source only refreshes the rows that exist.
    if (source == model || source == null) {
      disposeFields();
      List items = null;
      Element2 submodel = null;
      try {
        items = (List) PropertyUtils.getProperty(model, this.propertyPath);
      } catch (IllegalAccessException e) {
        // If the property cannot be read, the list is treated as empty and no rows are built.
        items = Collections.EMPTY_LIST;
      } catch (InvocationTargetException e) {
        items = Collections.EMPTY_LIST;
      } catch (NoSuchMethodException e) {
        items = Collections.EMPTY_LIST;
      }

      //generate and insert rows
      for (int i = 0; i < items.size(); i++) {
        DecisiveTextArea editor = new DecisiveTextArea(1, 10, screenState);
        editor.addKeyListener(GuiUtilities.createUndoKeyListener(screenState));

        // Each row binds the editor's "text" to the item's name by index, e.g. propertyPath
        // "goals" and i = 2 give "goals[2].name".
        BeanControl bc = new BeanControl(model, this.propertyPath + "[" + i + "].name",
                editor, "text");
        rows.add(bc);
        insert(bc.getPresentation());
        bc.refresh(source);
      }
      submodel = null;

    } else {                    // refresh all rows
      Iterator rowIt = this.rows.iterator();
      while (rowIt.hasNext()) {
        Control row = (Control) rowIt.next();
        row.refresh(source);
      }
    }


  }


  public JComponent getEditor() {
    if (toolBar == null) {
      toolBar = new JToolBar();
      toolBar.setFloatable(false);

      AbstractButton addButton = addAction.asButton();
      // The buttons cannot take focus, so clicking remove leaves focus on the text row that
      // currentRow looks for.
      addButton.setFocusable(false);
      toolBar.add(addButton);
      AbstractButton removeButton = removeAction.asButton();
      removeButton.setFocusable(false);
      toolBar.add(removeButton);

    }
    return toolBar;
  }

  @Override
  public void dispose() {
    disposeFields();
    setAbstraction(null);
  }

  private void disposeFields() {
    Iterator rowIt = this.rows.iterator();
    while (rowIt.hasNext()) {
      Control row = (Control) rowIt.next();
      row.dispose();
    }
    rows.clear();
    presentation.removeAll();
    // Fresh constraints put the next inserted row back at gridy 0.
    g = createGBC();
  }

  @Override
  protected void writeProperty() {
  }

}
