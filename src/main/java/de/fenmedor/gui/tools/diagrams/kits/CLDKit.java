/*
 * Specialises GraphKit by replacing its arrow styler when each instance is created and by
 * extending box popup menus. When descriptions are enabled in the settings, arrows whose
 * interaction has a non-blank description get a description icon. Icons are drawn as borders, and
 * a warning icon is compounded onto any existing border. A box popup gains a factor-impact action
 * for the box's factor.
 */
package de.fenmedor.gui.tools.diagrams.kits;

import de.fenmedor.gui.swing.IconBorder;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.ModelerSettings;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.border.Border;

import org.jgraph.graph.GraphConstants;

public class CLDKit extends GraphKit {
    {
        styler = new GraphKit.GraphArrowHelper() {
        @Override
	    public void visitArrow(Arrow arrow) {
            // The base styling is applied first, and the description icon is set on top of the
            // resulting style.
            super.visitArrow(arrow);
            if (ModelerSettings.isDescriptionIcon()
                && arrow.getRef() instanceof Interaction) {
                Interaction interaction = (Interaction) arrow.getRef();
                if (interaction.getDescription() != null
                    && !"".equals(interaction.getDescription().trim())) {
                    GraphConstants.setIcon(style, (Icon) icons.get("description"));
                }
            }
        }
        
        @Override
        protected void applyIcons(Icon positive, Icon negative, Icon warning) {
            applyBorderIcons(positive, negative);
            Border border = GraphConstants.getBorder(style);
            
            // The existing border stays on the outside with the warning border inside it; with no
            // border, the warning border is used alone.
            if (warning != null) {
                IconBorder warningBorder = new IconBorder(warning, 8, warning.getIconWidth() / 2, 8 - warning.getIconHeight() / 2);
                if  (border != null) {
                    border = BorderFactory.createCompoundBorder(border, warningBorder);
                } else {
                    border = warningBorder;
                }
            }
            if (border != null) {
                GraphConstants.setBorder(style, border);
            }
        }
    };
    }

    
    @Override
    protected void addBoxExtras(Box root, JPopupMenu popup){
    	// The box's ref must be a Factor, or the cast fails before the menu item is added.
    	Factor factor = (Factor)root.getRef(); 
	 	popup.add(actionRegistry.createAction("FactorImpactTool.showFactorImpacts", factor).asMenuItem());
    }
}
