package de.fenmedor.gui.wizard;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.ResourceLoader;
import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.swing.DecisiveLabel;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * Wizard page with an optional logo column on the left and a title above the content.
 */
public abstract class WizardPanel extends JPanel implements WizardPage
{
    private javax.swing.JComponent content = new javax.swing.JLabel();
    private String title;
    private javax.swing.JLabel logoLabel = new DecisiveLabel();
    private javax.swing.Icon logo;
    private javax.swing.JLabel titleLabel = new DecisiveLabel();
    private boolean showLogo;

    private java.util.List listeners = new ArrayList();

    /**
     * Creates a WizardPanel with an optional logo on the left side and a given
     * title at top of this panel.
     */
    public WizardPanel(String title, boolean showLogo)
    {
        this.title = title;
        this.showLogo = showLogo;
        this.buildLayout();
    }


    /**
     *  Builds components.
     */
    private void buildLayout()
    {
        // When loading fails, logo stays null and the logo column is left out.
        if (showLogo)
        {
            logo = loadLogoIcon();
        }
        if (logo != null)
        {
            logoLabel.setIcon(logo);
            logoLabel.setBorder(new javax.swing.border.EtchedBorder(javax.swing.border.EtchedBorder.RAISED));
        }
        titleLabel.setFont(GuiUtilities.getDefaultFont().deriveFont(Font.BOLD, 14f));
        // Must run after the label font is set so the title shows in bold.
        this.setTitle(title);

        // define FormsLayout with 3 columns and 3 rows
        FormLayout layout = new FormLayout("pref, 10dlu, pref:grow",
                "10dlu, top:pref:grow, bottom:pref:grow");
        CellConstraints cc = new CellConstraints();
        setLayout(layout);

        if (logo != null)
        {
            // top-left: logo
            add(logoLabel, cc.xywh(1, 1, 1, 3));
        }
        // Without a title the content fills rows two and three directly, with no title label.
        if (title == null)
        {
            // Column 3 grows, and rows 2 and 3 share the content, so the panel widens with the
            // window.
            add(content, cc.xywh(3, 2, 1, 2));
        }
        else
        {
            JPanel contentPanel;
            BorderLayout borderLayout = new BorderLayout();
            borderLayout.setVgap(20);
            borderLayout.setHgap(20);
            contentPanel = new JPanel(borderLayout);
            contentPanel.add(titleLabel, BorderLayout.NORTH);
            contentPanel.add(content, BorderLayout.CENTER);
            add(contentPanel, cc.xywh(3, 2, 1, 2));
        }
    }

    /**
     *  Sets the passed title at top of this WizardPanel.
     */
    protected void setTitle(String title)
    {
        titleLabel.setText(title);
    }

    /**
     *  Sets passed JComponent as content to this WizardPanel.
     */
    protected void setContent(javax.swing.JComponent content)
    {
        // Rebuilds the whole layout on the emptied panel, so the old content is replaced.
        this.content = content;
        this.removeAll();
        this.buildLayout();
    }

    /**
     *  Tries to load the predefined logo icon and returns null if loading
     * the icon failed.
     */
    private javax.swing.Icon loadLogoIcon()
    {
        Object logoIcon = null;

        try
        {
            // Any exception during loading, including a missing resource, yields null rather than
            // failing construction.
            logoIcon = ResourceLoader.loadIcon("wizardLogo.gif");
        }
        catch (Exception ex)
        {
            logoIcon = null;
        }

        return (javax.swing.Icon) logoIcon;
    }

    public void addListener(WizardListener listener)
    {
        this.listeners.add(listener);
    }

    public void removeListener(WizardListener listener)
    {
        // Removes only the first registration of a listener added more than once.
        int index = this.listeners.indexOf(listener);
        if (index >= 0){
            this.listeners.remove(index);
        }
    }

    public void removeListeners()
    {
        this.listeners.clear();
    }

    /**
     * Listeners are called in the order they were added.
     */
    protected void notifyListeners(String state)
    {
        for (int i = 0; i < listeners.size(); i++)
        {
            ((WizardListener) listeners.get(i)).onStepChanged(state);
        }
    }
}
