/*
 * Swing control that shows a check-box tree of factors for the impact chart's selection.
 * setAbstraction takes a FactorImpactConfiguration and has the owning FactorImpactChooserTool
 * build a SelectionNode tree from it. It then creates the ChooserTree and the panel around it.
 * getPresentation, refresh, setSelection and getSelection all need that call to have happened
 * first.
 */
package de.fenmedor.gui.tools.impact.choosing;

import de.fenmedor.gui.GuiUtilities;
import de.fenmedor.gui.controls.AbstractControl;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.gui.trees.ChooserTree;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.elems.FactorImpactConfiguration;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Show a chooser tree with all the factors to select/deselect them.
 */

public class FactorImpactChooserControl extends AbstractControl
    {

    private ChooserTree tree;

    private SelectionNode abstraction;

    private JComponent presentation;

    /**
     * Must be a FactorImpactChooserTool, since setAbstraction casts it in order to call buildTree.
     */
    private final SheetTool tool;

    public FactorImpactChooserControl(SheetTool tool)
        {
        super();
        this.tool = tool;
        }


    public void dispose()
        {
        // Do nothing
        }

    public Object getAbstraction()
        {
        return (Object) abstraction;
        }

    public JComponent getPresentation()
        {
        return presentation;
        }

    public void refresh(Object object)
        {

        presentation.revalidate();
        presentation.repaint();

        }

    public void setAbstraction(Object object)
        {

        // Each call builds a new tree and panel; a panel obtained earlier from getPresentation is
        // not updated.
        abstraction = (SelectionNode) ((FactorImpactChooserTool) this.tool).buildTree((FactorImpactConfiguration) object);
        initialize();
        }

    public void setSelection(Object object)
        {
        tree.setSelection(object);
        }

    public Object getSelection()
        {
        // Returns whatever ChooserTree reports; the chooser tool reads it as a list of
        // SelectionNode.
        return tree.getSelection();
        }

    protected void initialize()
        {
        // The tree must exist before createPresentation wraps its component.
        initComponents();
        this.presentation = createPresentation();
        }

    private JComponent createPresentation()
        {
        BorderLayout layout = new BorderLayout();
        JPanel presentationPanel = new JPanel(layout);
        JComponent treeComponent = tree.asComponent();
        presentationPanel.add(treeComponent, BorderLayout.CENTER);
        return presentationPanel;
        }

    private void initComponents()
        {
        this.tree = new ChooserTree(I18N.get("GUI").getString("FactorImpactChooserControl.header"),
                abstraction);
        this.tree.setFont(GuiUtilities.getDefaultFont());

        }

    }
