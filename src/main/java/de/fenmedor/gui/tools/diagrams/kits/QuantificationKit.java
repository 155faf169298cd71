/*
 * Styles and labels the cells of a quantification diagram and builds its popup menu entries.
 * getCellAttributes and convertToString each send the element to one long-lived visitor and read
 * the result it leaves behind, so each call replaces the state from the call before. For boxes,
 * the style visitor picks a type icon from the referenced element, adds annotation and description
 * icons, and sets bounds. For arrows, it sets line width, dashing and markers. The arrow text is
 * the interaction's polarity. Boxes get a level/auxiliary type submenu, or OLAP items under a
 * restricted licence.
 */
package de.fenmedor.gui.tools.diagrams.kits;

import de.fenmedor.LicenceStatus;
import de.fenmedor.AppUtils;
import de.fenmedor.ModelerSettings;
import de.fenmedor.actions.DecisiveMenu;
import de.fenmedor.gui.layout.Icons;
import de.fenmedor.gui.tools.diagrams.DiagramUtilities;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.olap.OlapUtils;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Milestone;
import de.fenmedor.model.elems.NonlevelResource;
import de.fenmedor.model.elems.Param;
import de.fenmedor.model.elems.Producer;
import de.fenmedor.model.elems.Resource;
import de.fenmedor.model.elems.Subsystem;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;

import org.jgraph.graph.GraphConstants;

public class QuantificationKit extends GraphKit {

	@Override
	public Map getCellAttributes(Element2 element) {
		// accept dispatches to visitBox or visitArrow, which fill the shared style map; it is read
		// straight away because the next call replaces it.
		element.accept(configureVisitor);
		return configureVisitor.getStyle();
	}

	@Override
	public String convertToString(Element2 element) {
		// The text is taken right after the visit, because the visitor's buffer is reused by the
		// next element.
		element.accept(converterVisitor);
		return converterVisitor.getText();
	}

	/**
	 * A single instance serves every call, and its inherited style field holds the map of the
	 * element visited last.
	 */
	private final GraphKit.GraphArrowHelper configureVisitor = new GraphKit.GraphArrowHelper() {

		@Override
		protected void applyLineProperties(Arrow arrow) {
			if (arrow.getRef() instanceof Interaction) {
				String type = ((Interaction) arrow.getRef()).getType();
				// The Interaction width is doubled from whatever configureBox or the base styling
				// left in style, not from a fixed value.
				float currentLineWidth = GraphConstants
						.getLineWidth(style);
				GraphConstants.setLineWidth(style, currentLineWidth * 2);
				if ("derived".equals(type)) {
					// Derived interactions are drawn dashed and cannot be disconnected from their
					// cells in the graph.
					GraphConstants
							.setDashPattern(style, new float[] { 5 });
					GraphConstants.setDisconnectable(style, false);
				}
			} else {
				GraphConstants.setLineWidth(style, 5);
			}
		}

		@Override
		public void visitArrow(Arrow arrow) {
			// The base styling runs first, so the marker count set here replaces its value for
			// Interaction arrows only: a delay above 0 gives 3 markers, and 0 or less gives none.
			super.visitArrow(arrow);
			if (arrow.getRef() instanceof Interaction) {
				if (((Interaction) arrow.getRef()).getDelay() > 0) {
					DiagramUtilities.setMarkerCount(style, 3);
				} else {
					DiagramUtilities.setMarkerCount(style, 0);
				}
			}
		}

		@Override
		public void visitBox(Box box) {
			// Each box starts from a new attribute map, so nothing from the previously visited
			// element carries over.
			style = DiagramUtilities.createAttributes();
			applyBoxStyle(box);
			Element2 ref = box.getRef();
			Icon typeFlag = null;
			Icon annotationFlag = null;
			Object formulaFlag = null;
			Icon descriptionFlag = null;
			// The tests run in order and the first match decides the icon, so an element that
			// passes several gets the earliest one.
			if (ref instanceof Subsystem) {
				typeFlag = Icons.SUBSYSTEM;
			} else if (ref instanceof Producer) {
				typeFlag = Icons.PRODUCER;
			} else if (ref instanceof NonlevelResource) {
				typeFlag = Icons.NONLEVEL_RESOURCE;
			} else if (ref instanceof Milestone) {
				typeFlag = Icons.MILESTONE;
			} else if (ref instanceof Resource) {
				typeFlag = Icons.RESOURCE;
			} else if (ref != null) {
				String type = (String) ref.getProperty("type");
				typeFlag = (Icon) icons.get(type);
				Factor factor = (Factor)ref;
				if (factor.isInput() && "auxiliary".equals(factor.getType())) {
					if ("inputSeries".equals(factor.getFormulaType())) {
						typeFlag = (Icon)icons.get("inputSeries");
					} else {
						typeFlag = (Icon)icons.get("inputFormula");
					}
				}

			}
			if (AbstractDiagramKit.hasOutgoingRelation(ref)) {
				annotationFlag = (Icon) icons.get("annotation");
			}
			// A description made only of whitespace counts as empty and shows no icon.
			if (ref != null && ref.getProperty("description") != null
					&& !"".equals(((String) ref
							.getProperty("description")).trim())) {
				descriptionFlag = (Icon) icons.get("description");
			}
			if (ref instanceof Factor) {
				List params = ((Factor) ref).getElementsByClass(Param.class);
				for (int i = 0; i < params.size(); i++) {
					Param p = (Param) params.get(i);
					// Only the first Param named typeKey is used; formulaFlag is then never
					// passed to applyIcons.
					if (p.getName().equals(Param.typeKey)) {
						formulaFlag = (Icon) icons.get(p.getValue());
						break;
					}
				}
			}
			
			// For OLAP factors with the setting on, OlapUtils supplies the icon and the earlier
			// choice is kept if it returns null; with the setting off, the "empty" icon replaces
			// the type icon.
			if (ref instanceof Factor && ((Factor) ref).isOlap()) {
				if (ModelerSettings.isShowPaloIcon()) {
					Icon factorIcon = OlapUtils.getFactorIcon(
							olap, (Factor) ref);				
					typeFlag = factorIcon != null ? factorIcon : typeFlag;
				} else {
					typeFlag = (Icon) icons.get("empty");
				}
			}
					
			applyIcons(typeFlag, annotationFlag, descriptionFlag);
			applyBoxBounds(style, box);
		}
	};

	/**
	 * Non-Interaction and derived arrows yield an empty string; other interactions yield their
	 * polarity text.
	 */
	private String arrowLabel(Arrow arrow) {
		StringBuffer buffer = new StringBuffer();
		Interaction interact = arrow.getRef() instanceof Interaction ? (Interaction) arrow.getRef() : null;
		String polarity = "";
		if (interact != null && !"derived".equals(interact.getType())) {
			polarity = getPolarityText(interact);
		}
		buffer.append(polarity);
		return buffer.toString();
	}

	private final AbstractDiagramKit.TooltipVisitor converterVisitor = new AbstractDiagramKit.TooltipVisitor() {
		@Override
		public void visitArrow(Arrow arrow) {
			// A new buffer per arrow makes the tooltip hold only this arrow's label; other
			// elements keep the base visitor's text.
			sb = new StringBuffer();
			sb.append(arrowLabel(arrow));
		}
	};

	@Override
	protected void addOlapItems(final Element2 element, JPopupMenu menu) {
		// Under a restricted licence, a box for an OLAP factor gets only the base OLAP items and
		// returns before the type submenu is added.
		if (LicenceStatus.isRestricted() && element instanceof Box) {
			Element2 ref = ((Box) element).getRef();
			if (ref instanceof Factor && ((Factor)ref).isOlap()) {
				super.addOlapItems(element, menu);
				return;
			}
		}
		if (element instanceof Box) {
			menu.add(elementTypeMenu((Box) element));
		}
	}

	private Component elementTypeMenu(final Box box) {
		// Each buildItems call creates two radio items that set the box's "type" property to level
		// or auxiliary. The ButtonGroup lets only one of them be selected at a time.
		DecisiveMenu elementTypes = new DecisiveMenu() {
			@Override
			public List buildItems(Object[] actionSelection) {
				List items = new ArrayList();
				JRadioButtonMenuItem level = DiagramUtilities
						.createPropertyRadioItem("type", "level", "Level", box);
				JRadioButtonMenuItem aux = DiagramUtilities
						.createPropertyRadioItem("type", "auxiliary",
								"Auxiliary", box);
				if (AppUtils.isMac()) {
					level.setAccelerator(KeyStroke
							.getKeyStroke("meta pressed T"));
					aux.setAccelerator(KeyStroke.getKeyStroke("meta pressed T"));
				} else {
					level.setAccelerator(KeyStroke
							.getKeyStroke("ctrl pressed T"));
					aux.setAccelerator(KeyStroke.getKeyStroke("ctrl pressed T"));
				}
				items.add(level);
				items.add(aux);

				ButtonGroup bg = new ButtonGroup();
				bg.add(level);
				bg.add(aux);
				return items;
			}
		};
		// The submenu caption comes from the GUI resource bundle.
		I18N lang = I18N.get("GUI");
		elementTypes.setText(lang.getString("QuantificationKit.ElementType"));
		return elementTypes;
	}

	@Override
	protected void addExtraItems(Element2 element, JPopupMenu menu) {
		if (element instanceof Arrow && ((Arrow) element).isInformation()) {}
	}

}
