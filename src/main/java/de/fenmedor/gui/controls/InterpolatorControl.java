package de.fenmedor.gui.controls;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.StyledComboBox;
import de.fenmedor.gui.tools.chart.data.ChartData;
import de.fenmedor.gui.tools.chart.interpolator.AbstractInterpolator;
import de.fenmedor.gui.tools.chart.interpolator.Interpolator;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Element2;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Reusable control to select the interpolator to use with the given data set.
 * The AbsraactionObjetc passed in must implement the ChartData interface
 */

public class InterpolatorControl extends AbstractControl implements ItemListener {

  /** The logging facility */
  protected Logger logger = Logger.getLogger(getClass().getPackage().getName());

  private JPanel panel;

  protected JComboBox interpolatorBox;
  private Interpolator[] interpolators;
  private String[] interpolatorNames;
  private Element2 abstraction;

  /**
   * True while refresh moves the combo box to match the model, so that writeProperty does not
   * write back the value it just read.
   */
  private boolean updatingFromModel = false;

  private final PropertyChangeListener propertyListener
          = new PropertyChangeListener() {
    public void propertyChange(PropertyChangeEvent evt) {
      refresh();
    }
  };

  public InterpolatorControl() {
    initInterpolators();
    panel = createPresentation();
  }

  /**
   * Slot 0 of interpolators stays null and stands for the default interpolator. Slots 1..n hold
   * the n keys. interpolatorNames is shifted by one, so combo index i maps to
   * interpolators[i + 1]. For example, with 4 keys there are 4 names, one for every key.
   */
  private void initInterpolators() {
    List keys = AbstractInterpolator.getKeys();
    int _interpolatorCount = keys.size();
    interpolators = new Interpolator[_interpolatorCount + 1];
    interpolatorNames = new String[_interpolatorCount];
    for (int i = 1; i < interpolators.length; i++) {
      String key = (String) keys.get(i - 1);
      interpolators[i] = AbstractInterpolator.create(key);
      interpolatorNames[i - 1] = interpolators[i].getLocalizedName();
    }
  }

  protected JPanel createPresentation() {
    FormLayout layout = new FormLayout("52dlu, 4dlu, 80dlu", "15dlu");
    PanelBuilder builder = new PanelBuilder(layout);
    CellConstraints cc = new CellConstraints();
    builder.add(new DecisiveLabel(I18N.get("Glossary").getString("Interpolator: ")), cc.xy(1, 1));
    // build interpolatorBox
    interpolatorBox = createInterpolatorBox();
    builder.add(interpolatorBox, cc.xy(3, 1));
    return builder.getPanel();
  }

  protected JComboBox createInterpolatorBox() {
    JComboBox box = new StyledComboBox(interpolatorNames);
    box.addItemListener(this);
    return box;
  }

  /**
   * Called from item events. If nothing is selected the index is -1, which maps to the null
   * default slot.
   */
  public void writeProperty() {
    int selIndex = this.interpolatorBox.getSelectedIndex();
    Interpolator interpolator
            = this.interpolators[selIndex + 1]; // 0 is default interpolator, to use default, this must be NULL
    ChartData data = (ChartData) this.abstraction;
    if (!this.updatingFromModel) // update Model only if user decides which interpolator to chose
      data.setInterpolatorInstance(interpolator);
  }

  /**
   * If the model has no interpolator set, the combo box keeps its current selection.
   */
  public void refresh(Object child) {
    if (abstraction != null) {
      updatingFromModel = true;
      Interpolator interpolator
              = ((ChartData) abstraction).getInterpolatorInstance();
      if (interpolator != null)
        interpolatorBox.setSelectedItem(interpolator.getLocalizedName());
      updatingFromModel = false;
    }
  }

  public void itemStateChanged(ItemEvent e) {
    // only interpolatorBox writes the property
    if (e.getSource() == interpolatorBox)
      writeProperty();
  }

  public Object getAbstraction() {
    return abstraction;
  }

  public void dispose() {
    // release UI
    panel.removeAll();
    // dispose pcl-support
    if (abstraction != null)
      abstraction.removePropertyChangeListener(propertyListener);
    interpolators = null;
    abstraction = null;
  }

  /**
   * Anything that is not ChartData is ignored, and the previous abstraction stays. The listener
   * moves from the old element to the new one.
   */
  public void setAbstraction(Object model) {
    if (model instanceof ChartData) {
      if (abstraction != null)
        abstraction.removePropertyChangeListener(propertyListener);
      abstraction = (Element2) model;
      if (abstraction != null)
        abstraction.addPropertyChangeListener(propertyListener);
      refresh();
    }
  }

  public final JComponent getPresentation() {
    return panel;
  }
}
