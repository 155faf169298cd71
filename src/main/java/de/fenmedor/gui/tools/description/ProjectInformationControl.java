/*
 * Shows a bold heading built from the localized Exploration title and the project name, and keeps
 * it current by listening for property changes on the bound description and its project.
 * setAbstraction moves the listener from the old description to the new one and rewrites the
 * label; every later change event rewrites it again, whatever property changed. The panel holds
 * the label in its north area and also carries a toggle action for showing or hiding the header
 * and body parts.
 */
package de.fenmedor.gui.tools.description;

import de.fenmedor.actions.BaseAction;
import de.fenmedor.gui.controls.AbstractControl;
import de.fenmedor.gui.layout.Icons;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.Description;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A control to present some project information like name etc.
 *
 *
 */
public class ProjectInformationControl extends AbstractControl implements
    PropertyChangeListener {
    private JComponent panel;

    private Description description;

    /**
     * Named after the package, so every class in this package that asks for a logger by that name
     * gets the same one.
     */
    private Logger logger = Logger.getLogger(this.getClass().getPackage().
                                                     getName());

    private DecisiveLabel informationLabel;

    private BaseAction showHeaderAction;

    private Component headerComponent;

    private Component bodyComponent;

    /**
     * Action key passed to BaseAction for the header toggle.
     */
    private final String showHeaderKey = "ProjectInformationControl.showHeader";

    /** Create a new control. */
    public ProjectInformationControl() {
        // Builds the panel here so that refresh and getPresentation find it; createPanel assigns
        // the field itself, so its return value is not needed.
        createPanel();
    }

    /** Create the panel of the sheet. */
    private JComponent createPanel() {
        panel = new JPanel();
        panel.setLayout( new BorderLayout());
        showHeaderAction = new BaseAction( showHeaderKey ){
            @Override
            public void actionPerformed( final ActionEvent ae ){
                super.actionPerformed(ae);
                // Swaps the icon to match the new selection state, shows or hides both parts, then
                // invalidates and revalidates the parent so the surrounding layout reflows.
                putValue( SMALL_ICON, isSelected()? Icons.HEADER_SHOWN_ICON
                          : Icons.HEADER_HIDDEN_ICON);
                headerComponent.setVisible( showHeaderAction.isSelected() );
                bodyComponent.setVisible( showHeaderAction.isSelected() );
                panel.getParent().invalidate();
                panel.revalidate();
                panel.getParent().validate();
                panel.repaint();
            }
        };
        showHeaderAction.setSmallIcon( Icons.HEADER_SHOWN_ICON );
        final Component c = createNorthPanel();
        panel.add(c, BorderLayout.NORTH);
        return panel;
    }

    /** Create the header component. */
    private Component createNorthPanel(){
        final JPanel panel = new JPanel( new BorderLayout() );
        informationLabel = new DecisiveLabel();
        informationLabel.setFont(informationLabel.getFont().deriveFont(Font.BOLD, 14f));
        //indent 20 px
        informationLabel.setBorder(BorderFactory.createEmptyBorder(3, 20, 10, 3));
        panel.add( informationLabel, BorderLayout.CENTER);
        return panel;
    }


    /**
     * Needs a bound description that has a project; the label reads the title, a colon, a space
     * and the cleaned name, and refresh then relays out the panel.
     */
    private void setInformation() {
        final String l = I18N.get("Glossary").getString("Workstep.Exploration.TITLE");
        informationLabel.setText( l +": "+
            whiteSpaceToSpace(description.getProject().getName())
        );
        refresh( null );
    }

    /**
     * Replaces each whitespace character with one space, one for one: "a\r\nb" becomes "a  b" with
     * two spaces, and a tab becomes a single space.
     */
    private StringBuffer whiteSpaceToSpace( final String name ){
        final StringBuffer sb = new StringBuffer();
        for( int i=0; i<name.length(); i++ ){
            final char c = name.charAt(i);
            if( Character.isWhitespace(c))
                sb.append(' ');
            else
                sb.append(c);
        }
        return sb;
    }

    /** {@inheritDoc}. */
	@Override
    public void propertyChange(final PropertyChangeEvent event) {
        logger.fine("ProjectInformation, property change = " + event);
        // Any event from the description or its project rebuilds the whole label; the property
        // name is not checked.
        setInformation();
    }

    /** {@inheritDoc}. */
	@Override
    public Object getAbstraction() {
        return description;
    }

    /** {@inheritDoc}. */
	@Override
    public void setAbstraction(final Object abstraction) {
        // Detaches from the old description and its project first, so the old objects stop
        // updating this label; passing null leaves the control unbound and the label unchanged.
        if (description != null) {
            description.removePropertyChangeListener(this);
            if (description.getProject() != null) {
                description.getProject().removePropertyChangeListener(this);
            }
        }
        description = (Description) abstraction;
        if (description != null) {
            description.addPropertyChangeListener(this);
            if (description.getProject() != null) {
                description.getProject().addPropertyChangeListener(this);
            }
            setInformation();
        }
    }

    /** {@inheritDoc}. */
	@Override
    public JComponent getPresentation() {
        // The constructor already builds the panel, so this branch matters only if the panel is
        // null.
        if (panel == null) {
            panel = createPanel();
        }
        return panel;
    }

    /** {@inheritDoc}. */
	@Override
    public void dispose() {
        // Detaches from the description so its later changes no longer reach this control.
        if (description != null) {
            description.removePropertyChangeListener(this);
        }
    }

    /** {@inheritDoc}. */
	@Override
    public void refresh(final Object parameter) {
        logger.fine("ProjectInformationControl:refreshing");
        // Ignores the parameter; it only relays out and repaints the panel, which the constructor
        // creates.
        panel.revalidate();
        panel.repaint();
    }

}
