package org.jdesktop.swingx;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A panel that has GridBagLayout, and is able to help you add components in
 * an easy manner. The reason for this that it is quite hard to use
 * GridBagLayout to perfection, having it look exactly as you want it. By
 * sticking to this kind of layout where you add rows with a label/editor pair,
 * you get a highly standardized look of your down. This is the idea behind
 * this layout. Also remember that you can still drop in other layouts within this
 * one... all though not with the same ease as with addRowWithLabel!
 * 
 * <b>Note:</b> On some L&F, such as Nimbus, labels do not look right unless they are parts
 * of panels that have no background (or might be transparent).
 */
public class EditPanel extends JPanel {

  private static final long serialVersionUID = -4383374545424632085L;

  public EditPanel() {
    // The empty border reserves 4 pixels at the bottom and 8 at the right, so rows with their own
    // 4 pixel insets still end up clear of the panel edge.
    super(new GridBagLayout());
    setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 8));
  }

  /**
   * Add component as a row, spanning the whole panel with a 4 pixel margin
   * on top, bottom and right.
   * 
   * @param c the component to add
   */
  public void addRow(JComponent c) {
    GridBagConstraints gbc = new GridBagConstraints();
    // REMAINDER makes this component the last cell of its row, so the next add starts a new row.
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.anchor = GridBagConstraints.LINE_START;
    // Left inset is 0 so the row lines up with the labels added by addRowWithLabel, which also use
    // a 0 left inset.
    gbc.insets = new Insets(4, 0, 4, 4);
    add(c, gbc);
  }

  /**
   * Add a row, with a label and an editor. The label will be placed at the
   * start of the line. The editor will be set to fill its cell horizontally,
   * hopefully making your view look nice. If you need custom weighting or filling, use
   * the other method of same name.
   * 
   * This requires the label to be something else than null, but if you want to have an empty
   * label, you can also add an empty JLabel.
   * 
   * @param label the label component
   * @param editor the editor component
   */
  public void addRowWithLabel(JComponent label, JComponent editor) {
    // Delegates with a LINE_START anchor, so the label sits at the start of the line.
    addRowWithLabel(label, editor, GridBagConstraints.LINE_START);
  }
  
  /**
   * Add a row, with a label and an editor. See other addRowWithLabel for more
   * details on what this method does.
   * 
   * @param label
   * @param editor
   * @param labelAnchor set label alignment
   */
  public void addRowWithLabel(JComponent label, JComponent editor, int labelAnchor) {
    // HORIZONTAL fill with weighty 0 keeps rows at their preferred height and packs them to the
    // top.
    addRowWithLabel(label, editor, labelAnchor, GridBagConstraints.HORIZONTAL, 0);
  }

  /**
   * Add a row, with a label and an editor. See other addRowWithLabel for more
   * details on what this method does. This is the most complex method, and you
   * need to be familiar with {@link GridBagConstraints} to use it, otherwise
   * it might end up looking something else than what you intended.
   * 
   * @param label
   * @param editor
   * @param labelAnchor set label alignment
   * @param editorFill set how you want the editor component to flow. Most likely
   * {@link GridBagConstraints#HORIZONTAL} or {@link GridBagConstraints#BOTH}.
   * @param weighty the weight of the rows. Typically use 1 to flow out at the bottom,
   * which then requires you to use {@link #addBottomFill()} in the end.
   */
  public void addRowWithLabel(JComponent label, JComponent editor, int labelAnchor,
    int editorFill, double weighty) {
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = labelAnchor;
    gbc.insets = new Insets(4, 0, 4, 4);
    // The label takes the default relative position and one cell, so it lands in the first column
    // of the current row.
    this.add(label, gbc);
    // The same constraints object is reused; add clones it, so changing it after adding the label
    // leaves the label untouched.
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.fill = editorFill;
    // weightx 1 gives all extra width to the editor column, never to the labels.
    gbc.weightx = 1;
    gbc.weighty = weighty;
    gbc.insets = new Insets(4, 4, 4, 4);
    this.add(editor, gbc);
  }

  /**
   * If you add rows with weighty > 0, use this method to add the bottom fill. If you
   * do not use this method, there will be nasty whitish space between your other components
   * and the bottom.
   */
  public void addBottomFill() {
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.anchor = GridBagConstraints.LINE_START;
    // This weighty 1 row takes the leftover height, keeping earlier rows packed at the top.
    gbc.weighty = 1;
    gbc.insets = new Insets(4, 4, 4, 4);
    // An empty JPanel fills the space but draws nothing of its own.
    this.add(new JPanel(), gbc);
  }

}
