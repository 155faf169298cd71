package de.fenmedor.gui.controls;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.layout.NumberField;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.PlaceholderTextField;
import de.fenmedor.gui.swing.StyledComboBox;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.sysdyn.ISimulation;
import de.fenmedor.model.elems.Description;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ListDataListener;

/**
 * This control consists of two custom text fields (start date of simulation and the number
 * of simulation steps) and a combobox used to choose the time unit.
 * <p />
 * Components are arranged with jgoodies forms and controlled with MVC controls
 * changing the model automatically when a value was set.
 * <p />
 * For descriptions the properties "compareTimeUnit" and "compareStartDate" are used,
 * for all other elements "timeUnit" and "startDate".
 */
public class StartDateNumberOfStepsControl extends AbstractControl implements
		PropertyChangeListener {

    /**
     * Text values to be stored in the element.
     */
	private final String[] unitValues = ISimulation.timeUnitNames;

    /**
     * Key in property files for text values of the units.
     */
    private final String[] unitLabelKeys = ISimulation.timeUnitNames;


    /**
     * Name of header
     */
	private final String headerText;

    /**
     * Name of first label.
     */
	private final String firstLabel;

	/**
     * Name of second label.
     */
    private final String secondLabel;

    /** Control, showing / controlling start date */
	private BeanControl firstControl;

    /** Control, showing / controlling number of steps */
	private BeanControl secondControl;
	
	/** Edited element */
	private Element2 element;

	/**
	 * Displays localized labels but stores the untranslated unit names in the element's unit
	 * property.
	 */
	private final ComboBoxModel unitModel;
	private final JComboBox unitBox;

    /** Presentation component assembled by this control. */
	private final JComponent presentation;

    /** Element property, controlled by the unit control */
	private String unitProperty;

    /** Element property, controlled by the start date control */
    private String startProperty;

	public StartDateNumberOfStepsControl( String headerText, String firstLabel, String firstBeanProperty,String secondLabel, String secondBeanProperty, ScreenState2 screenState) {
        this.headerText = headerText;
        this.firstLabel = firstLabel;
        this.secondLabel = secondLabel;

        PlaceholderTextField firstText = new PlaceholderTextField(screenState);
		
		firstControl = new BeanControl(null, firstBeanProperty, firstText,"text", screenState);

        NumberField secondText = new NumberField(screenState);
		
		secondControl = new BeanControl(null, secondBeanProperty, secondText,"text", screenState);
        
        // fill combobox model, showing the time-unit
		unitModel = new ComboBoxModel() {
			// Keyed by label; two units with the same translation would collapse into one entry.
			private final Map labelToValue = new HashMap();
			{
				for (int i = 0; i < unitValues.length; i++)
					labelToValue.put(I18N.get("GUI").getString(unitLabelKeys[i]),
							unitValues[i]);
			}

			// Reverse lookup from stored value to label; returns null when no element is set or
			// the value matches no unit.
			public Object getSelectedItem() {
				String result = null;
				if (element != null) {
					String value = (String) element
							.getProperty(unitProperty);
					Iterator it = labelToValue.keySet().iterator();
					while (it.hasNext()) {
						String label = (String) it.next();
						// Assumes each map value is non-null, which holds because all come from
						// unitValues.
						if (labelToValue.get(label).equals(value)) {
							result = label;
							break;
						}
					}
				}
				return result;
			}

			public void setSelectedItem(Object anItem) {
				if (element != null)
					element.setProperty(unitProperty, labelToValue.get(anItem));
				
			}

			public int getSize() {
		
				return unitValues.length;
			}

			public Object getElementAt(int index) {
				// Order follows HashMap key order, not the order of unitValues.
				return labelToValue.keySet().toArray()[index];
			}

			// Listeners are ignored; the box learns of changes only by asking the model again.
			public void addListDataListener(ListDataListener l) {
			}

			public void removeListDataListener(ListDataListener l) {
			}
	};

		unitBox = createTimeUnitBox();
		presentation = createPresentation();
	}
		
	private JComboBox createTimeUnitBox() {
		return new StyledComboBox(unitModel);
	}
	private JComponent createPresentation() {
        String gap = "7dlu";
		
		String form = "1dlu ," + "25dlu, 48dlu, 10dlu, 65dlu, 25dlu, 3dlu, 40dlu, 1dlu";
		String rows = "default, 2dlu, default, 20dlu,7dlu";


        FormLayout layout = new FormLayout(form, rows);
		CellConstraints cc = new CellConstraints();
		PanelBuilder builder = new PanelBuilder(layout);
		
		// Rows move down by two when a header takes the first row and its gap.
		int rowIndex = 1;
		
		if (headerText != null) {
            DecisiveLabel titelLabel = new DecisiveLabel(headerText);
            Font  f  = titelLabel.getFont();
             f = f.deriveFont(Font.BOLD);
            titelLabel.setFont(f);

            builder.add(titelLabel, cc.xywh(2, rowIndex, 7, 1));
			rowIndex += 2;
		}
        builder.add(new DecisiveLabel(firstLabel), cc.xy(2, rowIndex));
		builder.add(firstControl.getPresentation(), cc.xy(3, rowIndex));
		builder.add(new DecisiveLabel(secondLabel), cc.xy(5, rowIndex));
		builder.add(secondControl.getPresentation(), cc.xy(6, rowIndex));
		builder.add(unitBox, cc.xy(8, rowIndex));


        JPanel panel = builder.getPanel();
        panel.setBackground(GuiUtilities.getLightBackground());
        return panel;
    }

	public void refresh(Object model) {
		firstControl.refresh(model);
		secondControl.refresh(model);
        presentation.revalidate();
        presentation.repaint();

	}

	public Object getAbstraction() {
		
		return element;
	}

	public void setAbstraction(Object abstraction) {
		// Detaches from the previous element so it stops sending refreshes here.
		if (element != null)
			element.removePropertyChangeListener(this);
		
		element = (Element2) abstraction;
		firstControl.setAbstraction(element);
		secondControl.setAbstraction(element);
		if (element != null) {
			// Description elements keep their settings in the compare properties.
			if ( element instanceof Description)
			{
				unitProperty = "compareTimeUnit";
                startProperty = "compareStartDate";
			}
			else
			{
				unitProperty = "timeUnit";
                startProperty = "startDate";
			}
			element.addPropertyChangeListener(this);

		}

        // set default startDate, if it isnt set
        if (element != null && element.getProperty(startProperty) == null ) {
            UndoTransaction ut = element.getStorage().createEdit(element.getName(),true);
            try {
                Date startDate = new Date();
                DateFormat sdf = DateFormat.getDateInstance(DateFormat.SHORT, Locale.GERMANY);                
                element.setProperty(startProperty, sdf.format(startDate));
            } catch (Throwable t) {
                ut.abort(t,null);
            } finally {
                ut.end();
            }
        }

        refresh();
	}

	public JComponent getPresentation() {
		return presentation;
	}

	/**
	 * setAbstraction(null) already removes the listener and nulls element, so the check at the end
	 * never finds an element.
	 */
	public void dispose() {
		setAbstraction(null);
		firstControl.dispose();
		secondControl.dispose();
		if (element != null)
		{
			element.removePropertyChangeListener(this);
		}
	}
	public void propertyChange(PropertyChangeEvent evt) {
		refresh(null);
		
	}
}
