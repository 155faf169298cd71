/*
 * Base sheet for exchange tools that lets the user pick a plugin jar or an intermediate format and
 * keeps the pick in a Param. The constructor builds the panel once through the subclass's
 * createPresentation, which resolves a directory and calls createPresentation(File) to turn its
 * jar files into radio buttons or check boxes. A shared focus listener writes the chosen label
 * into the Param set through setAbstraction, and getAbstraction hands that same Param back.
 */
package de.fenmedor.gui.tools.exchange;

import de.fenmedor.gui.swing.DecisiveCheckBox;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.FontRadioButton;
import de.fenmedor.gui.tools.AbstractSheet;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Param;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;

/**
 * Presentation of plugin directory.
 */
abstract class PluginExchangeControl extends AbstractSheet {

  /**
   * The owning tool, tested with instanceof PMExchangeTool to decide the layout and the extra
   * choice.
   */
  protected SheetTool  tool2;
  /**
   * Receives the chosen label; while it is null, choices are not recorded.
   */
  protected Param      param;
  protected Logger     logger    = Logger.getLogger(getClass().getPackage().getName());

  protected final JComponent presentation;

  /**
   * Writes the focused choice into param when focus leaves: a radio button's or a check box's text,
   * only if it is selected.
   */
  protected final FocusAdapter focusListener = new FocusAdapter() {
    @Override
    public void focusLost(FocusEvent e) {
      JComponent c = (JComponent) e.getSource();
      String val = "";
      if (c instanceof JRadioButton) {
        if (!((JRadioButton) c).isSelected()) {
          return;
        }
        val = ((JRadioButton) c).getText();
      } else if (c instanceof JCheckBox) {
        if (((JCheckBox) c).isSelected()) {
          val = ((JCheckBox) c).getText();
        } else {
          return;
        }
      }
      if (param != null) {
        param.setValue(val);
      }
    }

  };

  public PluginExchangeControl(ExchangeTool tool) {
    super(tool);
    // tool2 must be set before createPresentation runs, because createPresentation(File) tests it.
    tool2 = tool;
    // Overrides run here before the subclass's own field initializers, so they may use this
    // class's fields such as logger but not fields declared in the subclass.
    presentation = createPresentation();
  }

  // Keeps only the .jar files.
  private List extractNonjarFiles(File[] all) {
    List nonjarfiles = new ArrayList();
    for (int i = 0; i < all.length; i++) {
      File file = all[i];
      String fileName = file.getName();
      if (fileName.endsWith(".jar")) {
        nonjarfiles.add(file);
      }
    }
    return nonjarfiles;
  }

  protected abstract JComponent createPresentation();
  
  /**
   * Builds the plugin selection panel for the given plugin directory.
   */
  protected JComponent createPresentation(File pluginsDir) {
    JPanel presentation = new JPanel();
    if (pluginsDir.isDirectory()) {
      File[] allPluginsDirFiles = pluginsDir.listFiles();
      List pluginFiles = extractNonjarFiles(allPluginsDirFiles);
      int nrPlugins = pluginFiles.size();
      // Radio buttons appear when there are at least two choices: for a PMExchangeTool the
      // intermediate-format entry counts as one, so one jar suffices; otherwise two jars are
      // needed, and a single jar becomes a check box.
      boolean useRadioButtons = false;
      if (tool2 instanceof PMExchangeTool) {
        if (nrPlugins > 0) {
          useRadioButtons = true;
        }
      } else if (nrPlugins > 1) {
        useRadioButtons = true;
      } 
      // One row for the heading, one per jar, and one more for a PMExchangeTool's
      // intermediate-format entry; three jars give five rows there and four elsewhere.
      int gridLayoutRowsTempBigHack = (tool2 instanceof PMExchangeTool)
      ? nrPlugins + 2
      : nrPlugins + 1;
      GridLayout vbl = new GridLayout(gridLayoutRowsTempBigHack, 1);

      presentation.setLayout(vbl);

      JLabel label = new DecisiveLabel("  " + I18N.get("GUI").getString("PluginExchangeControl.label") + " ");
      label.setFont(label.getFont().deriveFont(Font.BOLD));
      presentation.add(label);

      ButtonGroup buttonGroup = new ButtonGroup();
      for (int i = 0; i < nrPlugins; i++) {
        File pluginFile = (File) pluginFiles.get(i);
        String fileName = pluginFile.getName();
        if (fileName.endsWith(".jar")) {
          if (useRadioButtons) {
            // Drops the four-character ".jar" ending, so "export.jar" is shown as "export".
            JRadioButton button = new FontRadioButton(fileName.substring(0, fileName.length() - 4));
            // The first radio button starts selected, but param is only written when a button
            // loses focus.
            if (i == 0)
              button.setSelected(true);
            JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
            p.add(new DecisiveLabel("  "));
            p.add(button);
            presentation.add(p);
            buttonGroup.add(button);
            button.addFocusListener(focusListener);
          } else {
            JCheckBox checkBoxButton = new DecisiveCheckBox(fileName.substring(0, fileName.length() - 4));
            presentation.add(checkBoxButton);
            checkBoxButton.addFocusListener(focusListener);
          }
        }
      }
      
      if (tool2 instanceof PMExchangeTool)
      {
        // The intermediate-format entry joins the same button group, so it excludes the jars, and
        // it starts unselected.
        String fileFormateEintrag = I18N.get("Glossary").getString("Fenmedor.intermediate_format.name");
        if (useRadioButtons)
        {
          // ... RadioButton
          JToggleButton radioButton = new FontRadioButton(fileFormateEintrag);
          JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
          p.add(new DecisiveLabel("  "));
          p.add(radioButton);
          buttonGroup.add(radioButton);
          presentation.add(p);
          radioButton.addFocusListener(focusListener);
        }
        else
        {
          // ... Checkbox
          JToggleButton checkBoxButton = new DecisiveCheckBox(fileFormateEintrag);
          presentation.add(checkBoxButton);
          checkBoxButton.addFocusListener(focusListener);
        }
      }
     
     
     
    } else {
      // If the path is not a directory, the heading is skipped and an empty panel is returned.
      logger.log(Level.WARNING, I18N.get("Errors").getString("PluginExchangeControl.wrongPluginDir_{0}", pluginsDir.toString()));
    }
    return presentation;

  }

  public Object getSelection() {
    // No selection is exposed; the choice travels through param instead.
    return null;
  }

  public void setSelection(Object node) {
  }

  public void dispose() {
  }

  public Object getAbstraction() {
    return param;
  }

  public JComponent getPresentation() {
    return presentation;
  }

  public void refresh(Object object) {
    presentation.revalidate();
    presentation.repaint();
  }

  public void setAbstraction(Object abstraction) {
    param = (Param)abstraction;
  }

}
