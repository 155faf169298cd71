/*
 * Implements cut, copy and paste of diagram elements through the system clipboard as tagged,
 * semicolon-separated text records. Copy walks the selection of the active diagram, descending
 * into subsystem diagrams, and writes one record per element after a marker header, a root-diagram
 * record and a digest record. Cut runs copy with an argument that makes it remove the selection
 * afterwards. Paste checks the marker and the digest, then splits the text into sections by tag.
 * It creates subsystems at once and queues wrappers for all other record kinds, then inserts the
 * queues in a fixed order so that later kinds can find earlier ones by name or external id. The
 * paste action's queues, id remap table and skip list are per-run state shared by its helpers and
 * cleared after every run, and all paste changes run inside one undo edit.
 */
package de.fenmedor.gui.tools.clipboard;

import de.fenmedor.ModelerSettings;
import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.WaitDialogThread;
import de.fenmedor.gui.tools.AbstractSingleSheetTool;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.gui.tools.diagrams.DiagramKitFactory;
import de.fenmedor.gui.tools.diagrams.IDiagramControl;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.editor.SubsystemEditor;
import de.fenmedor.methods.licence.LicenceVersions;
import de.fenmedor.methods.licence.util.LicenceCrypto;
import de.fenmedor.methods.licence.util.licence.ProjectElements;
import de.fenmedor.methods.validation.ValidatorService;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Card;
import de.fenmedor.model.elems.Coord;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Group;
import de.fenmedor.model.elems.Imagebox;
import de.fenmedor.model.elems.ImageboxGroup;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Label;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Signature;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.elems.XYSeries;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.undo.UndoTransaction;
import de.fenmedor.util.LogConfigurator;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.jgraph.graph.DefaultGraphCell;

/**
 * Implements the cut, copy and paste actions. The copy action puts the
 * currently selected model elements to the clipboard. The paste action gets
 * the string from the clipboard, parses it and adds its elements to the model.
 * 
 * Implements the {@link ClipboardElementTypes} interface, which describes the
 * sections in the clipboard string.
 * 
 */
public class ClipboardTool extends AbstractSingleSheetTool implements ClipboardElementTypes {

	/**
	 * Logger named after the package, shared by all three actions.
	 */
	private Logger log = Logger.getLogger(this.getClass().getPackage().getName());

	/**
	 * Supplies the project, scenario and current workstep. It is set in initialize, so every
	 * action's refresh and actionPerformed need initialize to have run first.
	 */
	private ContextManager2 contextManager;

	/**
	 * Supplies the active diagram sheet: copy reads its selection from it, and paste writes into
	 * it and refreshes its view.
	 */
	private DiagramKitFactory diagramTool;

	/**
	 * Field separator for every record. StringTokenizer drops empty fields, so writers pass values
	 * through orBlank to keep field positions fixed, and through escapeSemicolons so that
	 * separators inside values do not split them.
	 */
	private final String separator = ";";

	public ClipboardTool() throws Exception {
		super();
	}
	
	
	@Override
	public void initialize() {
		// Base initialization runs first because the children map used below is filled by the
		// superclass.
		super.initialize();
		this.contextManager =
			(ContextManager2) this.children.get("ContextManager");
		final ComponentLookup componentFactory = (ComponentLookup) this.children.get("ComponentFactory");
		// The diagram tool is reached through the component factory, not through the children map.
		this.diagramTool = (DiagramKitFactory) componentFactory.findTool("DiagramTool");
		
		// Actions are registered only after the context manager and the diagram tool are set,
		// because the actions' refresh and actionPerformed read both.
		registerActions();
	}

	/**
	 * Puts the cut, copy and paste actions to the action registry
	 */
	private void registerActions() {
		final IActionRegistry actionRegistry =
			(IActionRegistry) this.children.get("ActionRegistry");
		actionRegistry.registerAction(this.copyAction);
		actionRegistry.registerAction(this.pasteAction);
		actionRegistry.registerAction(this.cutAction);
	}	
	
	/**
	 * Copy action. It also carries out cut when its first argument is the Boolean.TRUE instance.
	 */
	private final IDecisiveAction copyAction = new AbstractDecisiveAction(
		"ClipboardTool.copy") {
		// Set on every run and read by appendElement to choose card records over box records. It
		// is kept as a field because appendElement recurses.
		private boolean explorationMode = false;

		@Override
		public void actionPerformed(ActionEvent e) {
			WaitDialogThread pd = null;
			try {
				ClipboardTool.this.log.log(Level.INFO,
					I18N.get("GUI").getString("ClipboardTool.COPY_ACTION_startCopy"));
				// The wait dialog runs in its own thread while the model is serialized, and the
				// finally block destroys it.
				pd =
					new WaitDialogThread(I18N.get("GUI").getString(
						"ClipboardTool.waiting_for_copy"));
				pd.start();
				final Project project = ClipboardTool.this.contextManager.getProject();
				// Gives elements external ids before serializing, because records refer to
				// subsystems and parents by those ids rather than by object reference.
				ModelUtilities.assignExternalIds(project);

				// Marker header. Paste ignores any clipboard text that does not begin with it.
				final StringBuffer s = new StringBuffer("CONSIDEOCLIPBOARD");

				IDiagramControl diagramControl = null;
				// Both branches take the same active sheet. The workstep name only decides whether
				// boxes are written as card records.
				if ("Exploration".equals(ClipboardTool.this.contextManager.getCurrentWorkstep().getName())) {
					diagramControl = (IDiagramControl) ClipboardTool.this.diagramTool.getActiveSheet();
					this.explorationMode = true;
				} else {
					this.explorationMode = false;
					diagramControl = (IDiagramControl) ClipboardTool.this.diagramTool.getActiveSheet();
				}
				// If a cell is being edited, nothing goes to the clipboard and only an info
				// message is logged.
				if (!diagramControl.isEditing()) {
					final Diagram d = (Diagram) diagramControl.getAbstraction();

					// Writes ROOTDIAGRAM=<external id of the shown diagram's subsystem>, using =
					// instead of the separator. Paste uses this id to recognize top-level
					// subsystems and map them onto its target.
					if (d != null) {
						s.append("\n");
						s.append("ROOTDIAGRAM");
						s.append("=");
						s.append(d.getRef().getProperty("externalId"));
					}

					// The digest record always comes right after the root record and before any
					// element record.
					s.append(causeEffectLine(project));

					// Each selected cell carries its model element as user object. appendElement
					// may write several records for one cell.
					final Object[] sel = diagramControl.getSelectionCells();
					for (int i = 0; i < sel.length; i++) {
						final DefaultGraphCell cell = (DefaultGraphCell) sel[i];
						final Element2 el = (Element2) (cell.getUserObject());
						this.appendElement(project, el, s);
					}

					final Clipboard clipboard =
						Toolkit.getDefaultToolkit().getSystemClipboard();
					final StringSelection transfer =
						new StringSelection(s.toString());
					// The selection object serves as its own clipboard owner.
					clipboard.setContents(transfer, transfer);
					// this is for the cut action
					final Object flag = getArgument(0);
					// Cut passes Boolean.valueOf(true), which returns the cached Boolean.TRUE
					// instance. This identity check therefore holds for cut and fails for a plain
					// copy with no argument.
					if (flag != null && flag == Boolean.TRUE) {
						diagramControl.removeSelection();
					}
				} else {
					// TODO: show a dialog, which says that the element is in editing
					// mode and cannot be copied
					ClipboardTool.this.log.log(Level.INFO,
						I18N.get("GUI").getString(
							"ClipboardTool.COPY_ACTION_editingMode"));
				}
			} catch (final Throwable ex) {
				// Any failure, unchecked ones included, is reported to the user instead of being
				// propagated.
				String msg = ex == null ? "null" : ex.getMessage();
				LogConfigurator.getErrorHandler().userError("ClipboardTool.COPY_ACTION.could_not_copy_because_{0}", new Object[] { msg });
			} finally {
				pd.destroy();
			}
		}

		// Appends the records for one element, dispatching on its type. In exploration mode a box
		// becomes a CARDBOX record followed by a CARD record for its card. Otherwise a box becomes
		// a BOX record followed by either a FACTOR record with one XYSERIES record per series, or
		// a SUBSYSTEM record plus, recursively, the records of every element of that subsystem's
		// first diagram. Arrows add an INTERACTION record when they refer to one, labels and image
		// boxes write one record each, and other types write nothing.
		private void appendElement(final Project project,
		                           final Element2 el,
		                           final StringBuffer s) {
			if (el instanceof Label) {
				s.append(labelLine((Label) el));
			} else if (el instanceof Box && this.explorationMode) {
				final Box box = (Box) el;
				final Element2 ref = box.getRef();
				s.append(cardBoxLine(box));
				// In exploration mode the box reference is cast to Card, so the selection is
				// expected to hold card boxes only.
				s.append(cardLine((Card) ref));
			} else if (el instanceof Box && !this.explorationMode) {
				final Box box = (Box) el;
				final Element2 ref = box.getRef();
				s.append(boxLine(box));
				if (ref instanceof Factor) {
					final Factor factor = (Factor) ref;
					s.append(factorLine(factor, box));
					List l = factor.getElementsByClass(XYSeries.class);
					for (int j = 0; j < l.size(); ++j) {
						final XYSeries series = (XYSeries) l.get(j);
						s.append(xySeriesLine(series, factor));
					}
				} else if (ref instanceof Subsystem) {
					final Subsystem subsystem = (Subsystem) ref;
					s.append(subsystemLine(subsystem));
					// Only the first diagram that refers to the subsystem is serialized. A
					// subsystem with no diagram contributes just its SUBSYSTEM record.
					final List l =
						project.findElementsByRef(subsystem, Diagram.class);
					if (l.size() > 0) {
						final Diagram d = (Diagram) l.get(0);
						final List l2 = d.getElements();
						for (int i = 0; i < l2.size(); ++i) {
							// The recursion is depth first, so each SUBSYSTEM record comes before
							// the records of its contents. Paste relies on this, because
							// parseSubsystem looks up the parent by external id among subsystems
							// already created.
							this.appendElement(project, (Element2) l2.get(i), s);
						}
					}
				}
			} else if (el instanceof Arrow) {
				final Arrow arrow = (Arrow) el;
				s.append(arrowLine(arrow));
				final Interaction interaction = (Interaction) arrow.getRef();
				if (interaction != null) { // the arrow may have no interaction
					s.append(interactionLine(interaction));
				}
			} else if (el instanceof Imagebox) {
				final Imagebox image = (Imagebox) el;
				s.append(imageboxLine(image));
			}

		}

		private String causeEffectLine(final Project project) {
			final StringBuffer ss = new StringBuffer();
			final Signature sig = project.getSignature();
			ss.append("\n");
			ss.append("CAUSEFFECT");
			ss.append(ClipboardTool.this.separator);
			String copyrightMessage = sig.getCopyrightMessage();
			if (copyrightMessage.equals("")) {
				copyrightMessage = "none";
			}
			if (copyrightMessage.length() > 17) {
				copyrightMessage = copyrightMessage.substring(0, 16);
			}
			String copyrightMessageMD5 = null;
			try {
				copyrightMessageMD5 =
					LicenceCrypto.digest(copyrightMessage, "MD5");
			} catch (final Exception ex) {
				// If hashing fails, the digest is empty, and that empty value is written and
				// stored as well.
				copyrightMessageMD5 = "";
			}
			ss.append(copyrightMessageMD5);
			// Stores the same digest as a preference. checkLicence compares the preference as well
			// as the record, so a paste also depends on the last copy made.
			ModelerSettings.setStringPreference(copyrightMessageMD5);

			return ss.toString();

		}

		// LABEL record: external id of the subsystem of the label's diagram, then name, width,
		// height, x, y, style and font style. It returns an empty string, writing nothing, when
		// the label has no parent diagram or that diagram has no subsystem.
		private String labelLine(final Label label) {
			final StringBuffer ss = new StringBuffer();
			final Diagram d = (Diagram) label.getParentElement();
			if (d != null) {
				final Subsystem system = (Subsystem) d.getRef();
				if (system != null) {
					ss.append("\n");
					ss.append("LABEL");
					ss.append(ClipboardTool.this.separator);
					ss.append(ClipboardTool.this.orBlank(system.getExternalId()));
					ss.append(ClipboardTool.this.separator);
					// Text is escaped before orBlank, so a null or empty name becomes a single
					// space, which paste reads back as one space rather than as empty.
					ss.append(ClipboardTool.this.orBlank(ClipboardTool.this.escapeSemicolons(label.getName())));
					ss.append(ClipboardTool.this.separator);
					ss.append(label.getWidth());
					ss.append(ClipboardTool.this.separator);
					ss.append(label.getHeight());
					ss.append(ClipboardTool.this.separator);
					final Coord c = label.getCoord();
					ss.append(c.getXpos());
					ss.append(ClipboardTool.this.separator);
					ss.append(c.getYpos());
					ss.append(ClipboardTool.this.separator);
					ss.append(ClipboardTool.this.orBlank(ClipboardTool.this.escapeSemicolons(label.getStyle())));
					ss.append(ClipboardTool.this.separator);
					ss.append(ClipboardTool.this.orBlank(ClipboardTool.this.escapeSemicolons(label.getFontstyle())));
				}
			}

			return ss.toString();
		}

		// CARDBOX record, used in exploration mode: name, navigation coordinates, width, height,
		// icon, angle, style, ghost flag, x and y. Unlike BOX it carries no subsystem id, so paste
		// places it only in the target diagram.
		private String cardBoxLine(final Box card) {
			final StringBuffer ss = new StringBuffer();

			final Diagram d = (Diagram) card.getParentElement();
			if (d != null) {
				ss.append("\n");
				ss.append("CARDBOX");
				ss.append(ClipboardTool.this.separator);
				ss.append(ClipboardTool.this.orBlank(ClipboardTool.this.escapeSemicolons(card.getName())));
				ss.append(ClipboardTool.this.separator);
				ss.append(ClipboardTool.this.orBlank(card.getNavcoords()));
				ss.append(ClipboardTool.this.separator);
				ss.append(card.getWidth());
				ss.append(ClipboardTool.this.separator);
				ss.append(card.getHeight());
				ss.append(ClipboardTool.this.separator);
				ss.append(ClipboardTool.this.orBlank(ClipboardTool.this.escapeSemicolons(card.getIcon())));
				ss.append(ClipboardTool.this.separator);
				ss.append(card.getAngle());
				ss.append(ClipboardTool.this.separator);
				ss.append(ClipboardTool.this.orBlank(ClipboardTool.this.escapeSemicolons(card.getStyle())));
				ss.append(ClipboardTool.this.separator);
				ss.append(card.getGhost());
				ss.append(ClipboardTool.this.separator);
				final Coord c = card.getCoord();
				ss.append(c.getXpos());
				ss.append(ClipboardTool.this.separator);
				ss.append(c.getYpos());
			}

			return ss.toString();
		}

		// IMAGEBOX record: file name, size, position and the source project's relative directory,
		// which paste uses to find the image file to copy.
		private String imageboxLine(final Imagebox imagebox) {
			final StringBuffer ss = new StringBuffer();

			final Diagram d = (Diagram) imagebox.getParentElement();
			if (d != null) {
				ss.append("\n");
				ss.append("IMAGEBOX");
				ss.append(ClipboardTool.this.separator);
				ss.append(ClipboardTool.this.orBlank(ClipboardTool.this.escapeSemicolons(imagebox.getFilename())));
				ss.append(ClipboardTool.this.separator);
				ss.append(imagebox.getWidth());
				ss.append(ClipboardTool.this.separator);
				ss.append(imagebox.getHeight());
				ss.append(ClipboardTool.this.separator);
				final Coord c = imagebox.getCoord();
				ss.append(c.getXpos());
				ss.append(ClipboardTool.this.separator);
				ss.append(c.getYpos());
				ss.append(ClipboardTool.this.separator);
				// This field does not go through orBlank. An empty directory leaves the record's
				// last field absent, so paste never sets a directory for the box.
				ss.append(ClipboardTool.this.contextManager.getProject().getRelativeDirectory());
			}

			return ss.toString();
		}

		// BOX record: id of the owning diagram's subsystem, the box fields, the coordinates, and
		// finally the external id of the referenced subsystem, or the text null for any other
		// reference. Paste reads this last field to decide whether to resolve the reference as a
		// factor by name or as a subsystem by id.
		private String boxLine(final Box box) {
			final StringBuffer ss = new StringBuffer();

			final Diagram d = (Diagram) box.getParentElement();
			if (d != null) {
				final Subsystem system = (Subsystem) d.getRef();
				if (system != null) {
					ss.append("\n");
					ss.append("BOX");
					ss.append(ClipboardTool.this.separator);
					ss.append(ClipboardTool.this.orBlank(system.getExternalId()));
					ss.append(ClipboardTool.this.separator);
					ss.append(ClipboardTool.this.orBlank(ClipboardTool.this.escapeSemicolons(box.getName())));
					ss.append(ClipboardTool.this.separator);
					ss.append(ClipboardTool.this.orBlank(box.getNavcoords()));
					ss.append(ClipboardTool.this.separator);
					ss.append(box.getWidth());
					ss.append(ClipboardTool.this.separator);
					ss.append(box.getHeight());
					ss.append(ClipboardTool.this.separator);
					ss.append(ClipboardTool.this.orBlank(ClipboardTool.this.escapeSemicolons(box.getIcon())));
					ss.append(ClipboardTool.this.separator);
					ss.append(box.getAngle());
					ss.append(ClipboardTool.this.separator);
					ss.append(ClipboardTool.this.orBlank(ClipboardTool.this.escapeSemicolons(box.getStyle())));
					ss.append(ClipboardTool.this.separator);
					ss.append(ClipboardTool.this.orBlank(ClipboardTool.this.escapeSemicolons(box.getFontstyle())));
					ss.append(ClipboardTool.this.separator);
					ss.append(box.getGhost());
					ss.append(ClipboardTool.this.separator);
					final Coord c = box.getCoord();
					ss.append(c.getXpos());
					ss.append(ClipboardTool.this.separator);
					ss.append(c.getYpos());
					ss.append(ClipboardTool.this.separator);
					String refId = "null";
					if (box.getRef() instanceof Subsystem) {
						// If a subsystem has no externalId property, StringBuffer appends the null
						// String as the text null, and paste then treats the box like a factor
						// box.
						refId = (String) box.getRef().getProperty("externalId");
					}
					ss.append(refId);
				}
			}

			return ss.toString();
		}

		// CARD record: name, unit and description with newlines escaped. Paste turns it into a new
		// factor.
		private String cardLine(final Card card) {
			final StringBuffer ss = new StringBuffer();

			ss.append("\n");
			ss.append("CARD");
			ss.append(ClipboardTool.this.separator);

			ss.append(ClipboardTool.this.orBlank(ClipboardTool.this.escapeSemicolons(card.getName())));
			ss.append(ClipboardTool.this.separator);
			ss.append(ClipboardTool.this.orBlank(ClipboardTool.this.escapeSemicolons(card.getUnit())));
			ss.append(ClipboardTool.this.separator);

			String desc = card.getDescription();
			// Newlines are escaped first because paste splits sections at newline characters; a
			// raw newline would end the record early.
			desc = ClipboardTool.this.escapeNewlines(desc);
			if (desc == null) {
				desc = "";
			}
			ss.append(ClipboardTool.this.orBlank(ClipboardTool.this.escapeSemicolons(desc)));

			return ss.toString();
		}

		// FACTOR record: the parent subsystem id, then name, type, unit, formula type, plain
		// description, initial value, description, the factor's own external id, the dependency
		// flag, formula text and two further ids. This order must match cases 1 to 13 in
		// parseFactor.
		private String factorLine(final Factor factor, final Box box) {
			final StringBuffer ss = new StringBuffer();

			final Subsystem parent = (Subsystem) factor.getParentElement();
			if (parent != null) {
				ss.append("\n");
				ss.append("FACTOR");
				ss.append(ClipboardTool.this.separator);
				final String extId = parent.getExternalId();
				ss.append(ClipboardTool.this.orBlank(extId));
				ss.append(ClipboardTool.this.separator);
				ss.append(ClipboardTool.this.orBlank(ClipboardTool.this.escapeSemicolons(factor.getName())));
				ss.append(ClipboardTool.this.separator);
				ss.append(ClipboardTool.this.orBlank(factor.getType()));
				ss.append(ClipboardTool.this.separator);
				ss.append(ClipboardTool.this.orBlank(ClipboardTool.this.escapeSemicolons(factor.getUnit())));
				ss.append(ClipboardTool.this.separator);
				ss.append(ClipboardTool.this.orBlank(factor.getFormulaType()));
				ss.append(ClipboardTool.this.separator);
				ss.append(ClipboardTool.this.orBlank(ClipboardTool.this.escapeSemicolons(factor.getPlainDescription())));
				ss.append(ClipboardTool.this.separator);
				ss.append(factor.getInitialValue());
				ss.append(ClipboardTool.this.separator);
				// Only the description is newline-escaped in this record, and parseFactor reverses
				// both escapes for that field alone.
				ss.append(ClipboardTool.this.orBlank(ClipboardTool.this.escapeSemicolons(ClipboardTool.this.escapeNewlines(factor.getDescription()))));
				ss.append(ClipboardTool.this.separator);
				ss.append(ClipboardTool.this.orBlank(factor.getExternalId()));
				ss.append(ClipboardTool.this.separator);
				ss.append(factor.getUseDependencies());
				ss.append(ClipboardTool.this.separator);
				ss.append(ClipboardTool.this.orBlank(ClipboardTool.this.escapeSemicolons(factor.getFormulaText())));
				ss.append(ClipboardTool.this.separator);
				ss.append(ClipboardTool.this.orBlank(factor.getPaloId()));
				ss.append(ClipboardTool.this.separator);
				ss.append(ClipboardTool.this.orBlank(factor.getPaloType()));
			}

			return ss.toString();
		}

		// XYSERIES record keyed by the owning factor's name rather than by an id. Paste attaches
		// series only to factors it inserted under that name.
		private String xySeriesLine(final XYSeries series, final Factor factor) {
			final StringBuffer ss = new StringBuffer();

			if (factor != null) {
				ss.append("\n");
				ss.append("XYSERIES");
				ss.append(ClipboardTool.this.separator);
				ss.append(ClipboardTool.this.orBlank(ClipboardTool.this.escapeSemicolons(factor.getName()))); // name of the factor
				ss.append(ClipboardTool.this.separator);
				ss.append(ClipboardTool.this.escapeSemicolons(ClipboardTool.this.orBlank(series.getXunit())));
				ss.append(ClipboardTool.this.separator);
				ss.append(series.getType());
				ss.append(ClipboardTool.this.separator);
				ss.append(series.getInterpolator());
				ss.append(ClipboardTool.this.separator);
				ss.append(ClipboardTool.this.escapeSemicolons(ClipboardTool.this.orBlank(series.getYunit())));
				ss.append(ClipboardTool.this.separator);
				ss.append(ClipboardTool.this.orBlank(ClipboardTool.this.escapeSemicolons(series.getName())));
				ss.append(ClipboardTool.this.separator);
				ss.append(ClipboardTool.this.orBlank(ClipboardTool.this.escapeSemicolons(series.getText())));
			}

			return ss.toString();
		}

		// SUBSYSTEM record: own external id, name and the parent subsystem's id. The parent field
		// is omitted when there is no parent, which leaves paste with no parent id to match.
		private String subsystemLine(final Subsystem subsystem) {
			final StringBuffer ss = new StringBuffer();

			ss.append("\n");
			ss.append("SUBSYSTEM");
			ss.append(ClipboardTool.this.separator);
			ss.append(ClipboardTool.this.orBlank(subsystem.getExternalId()));
			ss.append(ClipboardTool.this.separator);
			ss.append(ClipboardTool.this.orBlank(ClipboardTool.this.escapeSemicolons(subsystem.getName())));
			ss.append(ClipboardTool.this.separator);

			final Subsystem parent = (Subsystem) subsystem.getParentElement();
			if (parent != null) {
				ss.append(ClipboardTool.this.orBlank(parent.getExternalId()));
			}

			return ss.toString();
		}

		// ARROW record: diagram subsystem id, arrow name, names of the source and target elements,
		// navigation coordinates, from port, x label, style, y label, to port, an x/y pair per
		// coordinate, colour style, and the class names of the interaction's endpoints (the text
		// null when there is no interaction). parseArrow reads these back assuming either no
		// coordinates or exactly three.
		private String arrowLine(final Arrow arrow) {
			final StringBuffer ss = new StringBuffer();

			final Diagram d = (Diagram) arrow.getParentElement();
			if (d != null) {
				final Subsystem context = (Subsystem) d.getRef();
				if (context != null) {
					ss.append("\n");
					ss.append("ARROW");
					ss.append(ClipboardTool.this.separator);
					final String subsystemExternalId =
						context.getExternalId();
					ss.append(ClipboardTool.this.orBlank(subsystemExternalId));
					ss.append(ClipboardTool.this.separator);
					final String arrowName = arrow.getName();
					ss.append(ClipboardTool.this.escapeSemicolons(ClipboardTool.this.orBlank(arrowName)));
					ss.append(ClipboardTool.this.separator);
					final Element2 from = arrow.getFrom();
					final String fromName = from.getName();
					ss.append(ClipboardTool.this.escapeSemicolons(ClipboardTool.this.orBlank(fromName)));
					ss.append(ClipboardTool.this.separator);
					final Element2 to = arrow.getTo();
					final String toName = to.getName();
					ss.append(ClipboardTool.this.escapeSemicolons(ClipboardTool.this.orBlank(toName)));
					ss.append(ClipboardTool.this.separator);
					ss.append(ClipboardTool.this.orBlank(arrow.getNavcoords()));
					ss.append(ClipboardTool.this.separator);
					ss.append(arrow.getFromPortNo());
					ss.append(ClipboardTool.this.separator);
					ss.append(arrow.getXlabel());
					ss.append(ClipboardTool.this.separator);
					final String style = arrow.getStyle();
					ss.append(ClipboardTool.this.escapeSemicolons(ClipboardTool.this.orBlank(style)));
					ss.append(ClipboardTool.this.separator);
					ss.append(arrow.getYlabel());
					ss.append(ClipboardTool.this.separator);
					ss.append(arrow.getToPortNo());
					ss.append(ClipboardTool.this.separator);
					// Each coordinate adds two numeric fields, so the position of the fields after
					// this point depends on how many coordinates the arrow has.
					final List coords = arrow.getCoords();
					for (int i = 0; i < coords.size(); ++i) {
						final Coord c = (Coord) coords.get(i);
						ss.append(c.getXpos());
						ss.append(ClipboardTool.this.separator);
						ss.append(c.getYpos());
						ss.append(ClipboardTool.this.separator);
					}
					ss.append(ClipboardTool.this.orBlank(ClipboardTool.this.escapeSemicolons(arrow.getColorstyle())));
					ss.append(ClipboardTool.this.separator);
					final Interaction interaction = (Interaction) arrow.getRef();
					// The class names let paste find the model endpoints by type and name through
					// Class.forName.
					ss.append(interaction != null ? interaction.getFrom().getClass().getName() : "null");
					ss.append(ClipboardTool.this.separator);
					ss.append(interaction != null ? interaction.getTo().getClass().getName() : "null");
				}
			}

			return ss.toString();

		}

		// INTERACTION record: name, endpoint names, user-label flag, delay type, type, plain
		// description, static impact, label, description, polarity, delay and the endpoint class
		// names, matching cases 1 to 14 of parseInteraction. It carries no subsystem id because
		// paste adds interactions to the model, not to a diagram.
		private String interactionLine(final Interaction interaction) {
			final StringBuffer ss = new StringBuffer();

			ss.append("\n");
			ss.append("INTERACTION");
			ss.append(ClipboardTool.this.separator);

			ss.append(ClipboardTool.this.escapeSemicolons(ClipboardTool.this.orBlank(interaction.getName())));
			ss.append(ClipboardTool.this.separator);
			ss.append(ClipboardTool.this.escapeSemicolons(ClipboardTool.this.orBlank(interaction.getFrom().getName())));
			ss.append(ClipboardTool.this.separator);
			ss.append(ClipboardTool.this.orBlank(ClipboardTool.this.escapeSemicolons(interaction.getTo().getName())));
			ss.append(ClipboardTool.this.separator);
			ss.append(interaction.getUserLabel());
			ss.append(ClipboardTool.this.separator);
			ss.append(ClipboardTool.this.orBlank(interaction.getDelaytype()));
			ss.append(ClipboardTool.this.separator);
			ss.append(ClipboardTool.this.orBlank(interaction.getType()));
			ss.append(ClipboardTool.this.separator);
			ss.append(ClipboardTool.this.orBlank(ClipboardTool.this.escapeSemicolons(interaction.getPlainDescription())));
			ss.append(ClipboardTool.this.separator);
			ss.append(interaction.getStaticImpact());
			ss.append(ClipboardTool.this.separator);
			ss.append(ClipboardTool.this.escapeSemicolons(ClipboardTool.this.orBlank(interaction.getLabel())));
			ss.append(ClipboardTool.this.separator);
			ss.append(ClipboardTool.this.escapeSemicolons(ClipboardTool.this.orBlank(ClipboardTool.this.escapeNewlines(interaction.getDescription()))));
			ss.append(ClipboardTool.this.separator);
			ss.append(interaction.getPolarity());
			ss.append(ClipboardTool.this.separator);
			ss.append(interaction.getDelay());
			ss.append(ClipboardTool.this.separator);
			ss.append(interaction.getFrom().getClass().getName());
			ss.append(ClipboardTool.this.separator);
			ss.append(interaction.getTo().getClass().getName());

			return ss.toString();
		}

		@Override
		public void refresh() {
			boolean showActions = false;

			final String name = ClipboardTool.this.contextManager.getCurrentWorkstep().getName();
			// Copy is enabled only in these three worksteps; any other workstep disables it.
			if ("Causal_analysis".equals(name)
				|| "Quantification".equals(name)
				|| "Exploration".equals(name)) {
				showActions = true;

			} else {
				showActions = false;
			}
			setEnabled(showActions);

		}
	};

	/**
	 * Paste action. Its fields hold per-run state: the target diagram and subsystem, queued
	 * wrappers by record tag, ids of subsystems that already existed, the map from copied external
	 * ids to the ids used here, and the names of factors inserted in this run.
	 */
	private final IDecisiveAction pasteAction = new AbstractDecisiveAction(
		"ClipboardTool.paste") {

		// External id of the copied root diagram's subsystem, set from the ROOTDIAGRAM record.
		// SUBSYSTEM records whose parent id equals it are attached to the target subsystem.
		private String rootExternalId = "";

		// Diagram shown in the active sheet when paste starts. Root-level boxes, card boxes, image
		// boxes and missing factor boxes go into it.
		private Diagram targetDiagram = null;

		private Subsystem targetSubsystem = null;

		// Maps each record tag to a list of clipboard item wrappers. initEntryLists and the parse
		// methods fill it, insertAll drains it, and finally clears it.
		private final HashMap entriesByType = new HashMap();

		// Subsystem external ids whose records are dropped because a subsystem of the same name
		// already sat under the intended parent.
		private final ArrayList skippedIds = new ArrayList();

		// Maps copied external ids to the ids used in this project. It covers subsystems that
		// received a different unique id, and the root when the target already had an id.
		private final HashMap idRemap = new HashMap();

		// Names of factors created in this run. insertXYSeries attaches series only to these.
		private final List insertedFactorNames = new ArrayList();

		// Wait dialog kept in a field so that parseSubsystem can close it before showing its
		// warning.
		private WaitDialogThread progressDialog;

		@Override
		public void actionPerformed(ActionEvent e) {

			ClipboardTool.this.log.log(Level.INFO,
				I18N.get("GUI").getString("ClipboardTool.PASTE_ACTION_startPaste"));

			final ComponentLookup componentFactory = (ComponentLookup) ClipboardTool.this.children.get("ComponentFactory");
			final ValidatorService validatorService = (ValidatorService) componentFactory.findComponent("Validators");
			// The validator service is stopped for the whole paste and restarted in finally only
			// if it was running before.
			boolean runningService = validatorService.isRunning();
			validatorService.stop();

			final IDiagramControl diagramControl =
				(IDiagramControl) ClipboardTool.this.diagramTool.getActiveSheet();
			// The target subsystem is the one the shown diagram refers to; it receives root-level
			// subsystems, cards and missing factor boxes.
			this.targetDiagram =
				(Diagram) diagramControl.getAbstraction();
			this.targetSubsystem =
				(Subsystem) this.targetDiagram.getRef();

			UndoTransaction ut = null;
			this.progressDialog = null;
			final String actionString =
				I18N.get("Undo").getString("UndoableEdit.paste");
			try {

				this.progressDialog =
					new WaitDialogThread(I18N.get("GUI").getString(
						"ClipboardTool.waiting_for_paste"));
				this.progressDialog.start();

				// One undo edit covers the whole paste. The catch blocks roll it back, and finally
				// ends it.
				ut =
					this.targetDiagram.getStorage().createEdit(actionString,
						true);

				// Empties the external ids of the project's subsystems, so ids in the clipboard
				// text can only match subsystems that receive ids during this paste.
				clearExternalIds(this.targetDiagram);

				final DataFlavor dataFlavor = DataFlavor.stringFlavor;
				final Clipboard clipboard =
					Toolkit.getDefaultToolkit().getSystemClipboard();
				// If the clipboard offers no text, this placeholder fails the marker test below
				// and the paste ends quietly.
				String clipboardContent = "default";
				try {
					clipboardContent =
						(String) clipboard.getData(dataFlavor);
				} catch (final UnsupportedFlavorException ufe) {
					// keep the default content
				}

				if (!clipboardContent.startsWith("CONSIDEOCLIPBOARD")) { // is there really something in the
					// clipboard?
					ClipboardTool.this.log.log(
						Level.INFO,
						I18N.get("Errors").getString(
							"ClipBoardTool.PASTE_ACTION_no_fenmedor_data_found"));
					// Returning here still runs the finally block, which ends the undo edit,
					// clears state and restarts the validator.
					return;
				}
				final Project project = ClipboardTool.this.contextManager.getProject();
				// check licence
				if (!checkLicence(project, clipboardContent)) {
					this.progressDialog.destroy();
					ClipboardTool.this.log.log(Level.INFO,
						"Clipboard did not paste");
					// A digest mismatch is reported to the user as an attempt to copy from a
					// template.
					LogConfigurator.getErrorHandler().userError("ClipboardTool.cannot_copy_from_template", (Object) null);
					return;
				}
				// Per-run lists are reset before parsing; the maps were already cleared at the end
				// of the previous run.
				this.insertedFactorNames.clear();
				this.initEntryLists();

				// Parsing stops at the first section that asks to stop, such as a duplicate
				// subsystem name or the demo factor limit. Subsystems created before that point
				// stay in the model as part of this undo edit.
				if (!checkAllSections(clipboardContent)) {
					return;
				}

				// Queued elements are inserted only after every section has been parsed without a
				// stop.
				insertAll(project);
				// Adds boxes for factors of the target subsystem that still have none on the
				// target diagram, such as factors created from CARD records.
				addMissingFactorBoxes();

			} catch (final UnsupportedFlavorException ex1) {
				// Each failure is logged and the undo edit is rolled back before finally ends it.
				ClipboardTool.this.log.log(Level.SEVERE, I18N.get("Errors").getString(
					"ClipboardTool.PASTE_ACTION_UnsupportedFlavorException_{0}",
					ex1));
				ut.rollback(ex1, actionString);
			} catch (final IOException ex2) {
				ClipboardTool.this.log.log(Level.SEVERE, I18N.get("Errors").getString(
					"ClipboardTool.PASTE_ACTION_IOException_{0}", ex2));
				ut.rollback(ex2, actionString);
			} catch (final Exception ex3) {
				ClipboardTool.this.log.log(Level.SEVERE, I18N.get("Errors").getString(
					"ClipboardTool.PASTE_ACTION_Exception_{0}", ex3));
				ut.rollback(ex3, actionString);
			} finally {
				// clear to prevent side effects and memory leaks
				this.idRemap.clear();
				this.skippedIds.clear();
				this.entriesByType.clear();

				SubsystemEditor subEditor =
					(SubsystemEditor) componentFactory.findComponent("SubsystemEditing");
				// Registers the current scenario with the subsystem editor after every paste
				// attempt, whether it succeeded or not.
				subEditor.addScenario(ClipboardTool.this.contextManager.getScenario());
				ut.end();
				this.progressDialog.destroy();

				if (runningService) {
					validatorService.start();
				}
			}

		}

		// Walks up to the diagram's project and sets every subsystem found by class lookup to an
		// empty external id. Nothing happens when the diagram has no project ancestor.
		private void clearExternalIds(final Diagram targetDiagram) {
			final Project project =
				(Project) targetDiagram.getAncestorByClass(Project.class);
			if (project != null) {
				final List l = project.findElementsByClass(Subsystem.class);
				for (int i = 0; i < l.size(); ++i) {
					final Subsystem s = (Subsystem) l.get(i);
					s.setExternalId("");
				}
			}
		}

		// For each factor of the target subsystem with no box on the target diagram, adds a new
		// box on a diagonal: the first at (10,10), the next at (20,20) and so on, so the new boxes
		// do not lie exactly on top of one another.
		private void addMissingFactorBoxes() {
			final List<Object> elements =
				this.targetSubsystem.getElementsByClass(Factor.class);
			int xy = 10;
			for (int i = 0; i < elements.size(); ++i) {
				final Factor factor = (Factor) elements.get(i);
				if (this.targetDiagram.findElementsByRef(factor, Box.class).size() == 0) {
					final Box box = new Box();
					box.setRef(factor);
                    addToDiagram(this.targetDiagram, box);
					box.addElement(new Coord(xy, xy));
					xy += 10;
				}
			}
		}

		// Creates one list per queued record tag. ROOTDIAGRAM and SUBSYSTEM have no list because
		// they act immediately.
		private void initEntryLists() {
			this.entriesByType.put("FACTOR", new ArrayList());
			this.entriesByType.put("CARD", new ArrayList());
			this.entriesByType.put("BOX",
				new ArrayList());
			this.entriesByType.put("CARDBOX",
				new ArrayList());
			this.entriesByType.put("LABEL",
				new ArrayList());
			this.entriesByType.put("INTERACTION",
				new ArrayList());
			this.entriesByType.put("ARROW",
				new ArrayList());
			this.entriesByType.put("XYSERIES",
				new ArrayList());
            this.entriesByType.put("IMAGEBOX",
                    new ArrayList());
		}

		// Queues a wrapper unless its external id, as written in the clipboard and before any
		// remapping, is in skippedIds. Skipped wrappers are only logged.
		private void addEntry(final String key, final ExternalIdHolder wrapper) {
			final String externalId = wrapper.getExternalId();
			if (!this.skippedIds.contains(externalId)) {
				final ArrayList list = (ArrayList) this.entriesByType.get(key);
				list.add(wrapper);
			} else {
				final String msg =
					I18N.get("Errors").getString(
						"ClipboardTool.PASTE_ACTION_systemExists_{0}",
						externalId);
				ClipboardTool.this.log.log(Level.INFO, msg);
			}
		}

		// True when the line starts with any tag in ClipboardElementTypes.ELEMENT_TYPES. This is a
		// prefix test, so a tag that is a prefix of another also matches the longer tag's lines.
		private boolean startsWithSectionTag(final String line) {
			boolean result = false;
			for (int i = 0; i < ClipboardElementTypes.ELEMENT_TYPES.length; ++i) {
				if (line.startsWith(ClipboardElementTypes.ELEMENT_TYPES[i])) {
					result = true;
					break;
				}
			}
			return result;
		}

		// Returns true when there is no CAUSEFFECT record. Otherwise the record must have exactly
		// one field after the tag, and both checks must pass: the field equals this project's
		// digest or a fixed digest constant, and the preference stored by the last copy equals
		// this project's digest or the same constant. The digest is computed as in
		// causeEffectLine, so copy and paste within one project match.
		private boolean checkLicence(final Project project,
		                             final String clipboardContent) {
			final StringTokenizer lines =
				new StringTokenizer(clipboardContent, "\n");
			final Signature sig = project.getSignature();
			String copyrightMessage = sig.getCopyrightMessage();
			if (copyrightMessage.equals("")) {
				copyrightMessage = "none";
			}
			if (copyrightMessage.length() > 17) {
				copyrightMessage = copyrightMessage.substring(0, 16);
			}
			String copyrightMessageMD5 = null;

			try {
				copyrightMessageMD5 =
					LicenceCrypto.digest(copyrightMessage, "MD5");
			} catch (final Exception ex) {
				copyrightMessageMD5 = "";
			}

			while (lines.hasMoreTokens()) {
				final String line = lines.nextToken();
				if (line.startsWith("CAUSEFFECT")) {
					final String[] tokens = line.split(";");
					// A record written with an empty digest splits into the tag alone, so its
					// length is 1 and the check fails.
					if (tokens.length == 2) {
						// The non-short-circuit & evaluates both comparisons, but the result is
						// the same as with &&.
						return (tokens[1].equals(copyrightMessageMD5)
							|| tokens[1].equals("334c4a4c42fdb79d7ebc3e73b517e6f8"))
							& (ModelerSettings.getStringPreference().equals(
								copyrightMessageMD5) || ModelerSettings.getStringPreference().equals(
								"334c4a4c42fdb79d7ebc3e73b517e6f8"));
					} else {
						return false;
					}
				}
			}
			// no digest found
			return true;
		}

		// Splits the text at newlines and groups lines into sections. A line that starts with a
		// known tag closes the previous section and opens a new one, and other lines are appended
		// to the current section without a separator. Sections whose prefix matches nothing in
		// processSection have no effect.
		private boolean checkAllSections(final String clipboardContent)
				throws Exception {
			final StringTokenizer lines =
				new StringTokenizer(clipboardContent, "\n");
			StringBuffer sb = new StringBuffer();
			while (lines.hasMoreTokens()) {
				final String line = lines.nextToken();
				if (startsWithSectionTag(line)) {
					final String s = sb.toString();
					if (s.trim().length() > 0) {
						if (!processSection(s)) {
							return false;
						}
					}
					sb = new StringBuffer();
				}
				sb.append(line);
			}
			// Flushes the last section, which has no following tag to close it.
			final String s = sb.toString();
			if (s.trim().length() > 0) {
				if (!processSection(s)) {
					return false;
				}
			}

			return true;
		}

		/**
		 * Processes one section of the clipboard content.
		 * @param section the lines from one section tag up to the next one
		 * @return {@code false} if pasting has to be stopped
		 * @throws Exception if the section cannot be parsed or inserted
		 */
		private boolean processSection(final String section) throws Exception {

			// In the demo licence version, during causal analysis or quantification, every section
			// is checked against a factor limit. With 19 calculation elements, 19 + 1 = 20 passes;
			// with 20, the sum 21 exceeds 20 and the paste stops with a warning.
			final String name = ClipboardTool.this.contextManager.getCurrentWorkstep().getName();
			if (LicenceVersions.demoVersion.equals(LicenceVersions.getVersion())&&
					("Causal_analysis".equals(name) || "Quantification".equals(name))) {

				final ContextManager2 contextManager =
					(ContextManager2) ClipboardTool.this.children.get("ContextManager");

				final Project project = contextManager.getProject();

				final List factors = ProjectElements.getCalculationElements(project);
				ClipboardTool.this.log.log(Level.FINE, "ClipboardTool:factors size = "+factors.size() );
				if (factors.size() + 1 > 20) {
					LogConfigurator.getErrorHandler().reportWarning("AbstractTool.too_many_factors_for_demo_{0}", new Object[] { Integer.valueOf(factors.size()) });
					return false;
				}
			}
			// ROOTDIAGRAM uses = rather than the separator, so the id starts one character after
			// the tag.
			if (section.startsWith("ROOTDIAGRAM")) {
				this.rootExternalId =
					section.substring(
						"ROOTDIAGRAM".length() + 1,
						section.length());
				ClipboardTool.this.log.log(Level.FINE, "ClipboardTool.PASTE_ACTION_root eid = "
					+ this.rootExternalId);
				final String targetExternalId =
					this.targetSubsystem.getExternalId();
				// With an empty target id, the copied root id is tried as the target's own id,
				// inside a silent undo transaction.
				if ("".equals(targetExternalId)) {
					final UndoStorage storage =
						this.targetSubsystem.getStorage();
					final String silentEditString = "silentEid";
					final UndoTransaction sut =
						storage.beginSilentTransaction(silentEditString, true);
					try {
						final String newId =
							ModelUtilities.ensureUniqueExternalId(this.targetSubsystem,
								(Project) this.targetSubsystem.getAncestorByClass(Project.class),
								this.rootExternalId);
						// The copied root id is taken over only if ensureUniqueExternalId returns
						// it unchanged. Otherwise the target keeps its empty id and no remap is
						// recorded.
						if (newId.equals(this.rootExternalId)) {
							this.targetSubsystem.setExternalId(newId);
						}

					} catch (Exception ex) {
						sut.rollback(ex, silentEditString);
					} finally {
						sut.end();
					}
				} else {// the target subsystem already has an external id,
					// so map the root id onto it
					this.idRemap.put(this.rootExternalId, targetExternalId);
				}
			} else if (section.startsWith("BOX")) {
				// BOX is tested before CARDBOX; CARDBOX sections do not start with BOX, so the
				// order here is safe.
				parseBox(section);
			} else if (section.startsWith("CARDBOX")) {
				parseCardBox(section);
			} else if (section.startsWith("FACTOR")) {
				parseFactor(section);
            } else if (section.startsWith("XYSERIES")) {
				parseXYSeries(section);
			} else if (section.startsWith("CARD")) {
				// Reached only for sections not caught above. CARDBOX is tested earlier because
				// every CARDBOX section also starts with CARD.
				parseCard(section);
			} else if (section.startsWith("LABEL")) {
				parseLabel(section);
			} else if (section.startsWith("INTERACTION")) {
				parseInteraction(section);
			} else if (section.startsWith("ARROW")) {
				parseArrow(section);
            } else if (section.startsWith("IMAGEBOX")) {
                parseImagebox(section);
            }
            else if (section.startsWith("SUBSYSTEM")) {
				// A duplicate subsystem name stops the whole paste.
				if (!parseSubsystem(section))
					return false;
			}
			return true;
		}

		// Builds a subsystem from a SUBSYSTEM record and links it into the scenario at once, so
		// later records can find it by external id. It returns false when the scenario already
		// holds a subsystem of that name. Otherwise it gets a unique external id, records a remap
		// when the id changed, applies any remap to the parent id, and attaches the subsystem
		// under the target subsystem when its parent was the copied root, or under the parent
		// found by id. When no such parent exists, the subsystem is not linked.
		private boolean parseSubsystem(final String section) throws Exception {
			final Subsystem s = new Subsystem();
			final SubsystemClipboardItem wrapper = new SubsystemClipboardItem();
			final StringTokenizer st = new StringTokenizer(section,
				ClipboardTool.this.separator);
			int count = 0;
			while (st.hasMoreTokens()) {
				final String token = st.nextToken();
				switch (count) {
				case 0:
					break;
				case 1:
					wrapper.setExternalId(token);
					break;
				case 2:
					s.setName(ClipboardTool.this.unescapeSemicolons(token));
					break;
				case 3:
					wrapper.setParentExternalId(token);
					break;
				default:
					break;
				}
				++count;
			}

			wrapper.setSubsystem(s);

			ClipboardTool.this.log.log(Level.FINE, "ClipboardTool.PASTE_ACTION_subsystemWrapper = "
				+ wrapper);

			final Scenario scenario = ClipboardTool.this.contextManager.getScenario();
			List l =
				scenario.findElementsByClassAndProperty(Subsystem.class,
					"name", s.getName(), 2);
			// The wait dialog is destroyed first so that the warning is not hidden behind it.
			if (l.size() > 0) {
				// there is a subsystem with same name yet
				// quit
				this.progressDialog.destroy();
				LogConfigurator.getErrorHandler().reportWarning("ClipboardTool.PASTE_ACTION_subsystem_{0}_already_there", new Object[] { s.getName() });
				return (false);
			}

			String parentExternalId = wrapper.getParentExternalId();
			String externalId = wrapper.getExternalId();
			final String newExternalId = 
			    ModelUtilities.ensureUniqueExternalId(s, ClipboardTool.this.contextManager.getProject(), externalId);
			// When the copied id is already taken, the new id replaces it for every later record
			// that carries the old id, through idRemap.
			if (!externalId.equals(newExternalId)) {
			    this.idRemap.put(externalId, newExternalId);
			}
			// Parents come before children in the text, so a remapped parent id is already in the
			// map by the time a child reads it.
			final String remappedParentId = (String) this.idRemap.get(parentExternalId);
			if (remappedParentId != null) {
			    parentExternalId = remappedParentId;
			}
			
			final UndoStorage storage = this.targetSubsystem.getStorage();
			final String silentEditString = "silentEid";
			// The external id is set in a silent undo transaction of the target subsystem's
			// storage.
			final UndoTransaction sut = storage.beginSilentTransaction(silentEditString, true);
			try {
				s.setExternalId(newExternalId);

			} catch (Exception ex) {
				sut.rollback(ex, silentEditString);
			} finally {
				sut.end();
			}
			
			if (this.rootExternalId.equals(parentExternalId)) {
				// this subsystem is root, add it to targetSystem
				linkSubsystem(scenario, this.targetSubsystem, s,
					newExternalId);

			} else {
				// search for parent subsystem
				l = scenario.findElementsByClassAndProperty(
					Subsystem.class, "externalId", parentExternalId, 2);
				// If no subsystem has the parent id, the new subsystem is created but not linked
				// anywhere.
				if (l.size() > 0) {
					final Subsystem parentSubsystem = (Subsystem) l.get(0);
					linkSubsystem(scenario, parentSubsystem, s,
						newExternalId);
				}
			}
			return true;
		}

		// If the parent already holds a subsystem with the same name, the new one is dropped and
		// its external id goes into skippedIds, so records for its contents are skipped. Otherwise
		// it is added to the parent, and a new diagram of type cld referring to it is added to the
		// scenario.
		private void linkSubsystem(final Scenario scenario,
								   final Subsystem parentSubsystem,
								   final Subsystem subSubsystem,
								   final String externalId) {
			final List elements =
				parentSubsystem.getElementsByName(subSubsystem.getName());
			boolean gotSubsystem = false;
			for (int i = 0; i < elements.size(); ++i) {
				final Element2 el = (Element2) elements.get(i);
				if (el instanceof Subsystem) {
					gotSubsystem = true;
					this.skippedIds.add(externalId);
					final String msg =
						I18N.get("Errors").getString(
							"ClipboardTool.PASTE_ACTION_systemAlreadyThere_{0}",
							el.getName());
					ClipboardTool.this.log.log(Level.INFO, msg);
					break;
				}
			}
			if (!gotSubsystem) {
				parentSubsystem.addElement(subSubsystem);
				final Diagram d = new Diagram();
				d.setType("cld");
				d.setRef(subSubsystem);
				scenario.addElement(d);
			}
		}

		// Parses an ARROW record. Fields 1 to 10 have fixed meanings. Field 11 decides the layout:
		// if it parses as an integer, fields 11 to 16 are three x/y pairs, 17 is the colour style
		// and 18 and 19 are the endpoint class names. If it does not, the arrow has no coordinates
		// and fields 11 to 13 are the colour style and the class names.
		private void parseArrow(final String section) throws Exception {
			final Arrow arrow = new Arrow();
			final Coord c1 = new Coord();
			final Coord c2 = new Coord();
			final Coord c3 = new Coord();
			boolean hasCoords = true;
			final ArrowClipboardItem wrapper = new ArrowClipboardItem();
			final StringTokenizer st = new StringTokenizer(section,
				ClipboardTool.this.separator);
			int count = 0;
			while (st.hasMoreTokens()) {
				final String token = st.nextToken();
				switch (count) {
				case 0:
					break;
				case 1:
					wrapper.setExternalId(token);
					break;
				case 2:
					arrow.setName(ClipboardTool.this.unescapeSemicolons(token));
					break;
				case 3:
					wrapper.setFromName(ClipboardTool.this.unescapeSemicolons(token));
					break;
				case 4:
					wrapper.setToName(ClipboardTool.this.unescapeSemicolons(token));
					break;
				case 5:
					arrow.setNavcoords(token);
					break;
				case 6:
					arrow.setFromPortNo(Integer.parseInt(token));
					break;
				case 7:
					arrow.setXlabel(Integer.parseInt(token));
					break;
				case 8:
					arrow.setStyle(ClipboardTool.this.unescapeSemicolons(token));
					break;
				case 9:
					arrow.setYlabel(Integer.parseInt(token));
					break;
				case 10:
					arrow.setToPortNo(Integer.parseInt(token));
					break;
				case 11:
					try {
						c1.setXpos(Integer.parseInt(token));
					} catch (final NumberFormatException ex) {
						hasCoords = false;
						// A non-numeric token in this position means the arrow was copied without
						// coordinates.
						arrow.setColorstyle(ClipboardTool.this.unescapeSemicolons(token));
					}
					break;
				case 12:
					if (hasCoords) {
						c1.setYpos(Integer.parseInt(token));
					} else {
						wrapper.setFromClassName(token);
					}
					break;
				case 13:
					if (hasCoords) {
						c2.setXpos(Integer.parseInt(token));
					} else {
						wrapper.setToClassName(token);
					}
					break;
				case 14:
					if (hasCoords) {
						c2.setYpos(Integer.parseInt(token));
					}
					break;
				case 15:
					if (hasCoords) {
						c3.setXpos(Integer.parseInt(token));
					}
					break;
				case 16:
					if (hasCoords) {
						c3.setYpos(Integer.parseInt(token));
					}
					break;
				case 17:
					if (hasCoords) {
						arrow.setColorstyle(ClipboardTool.this.unescapeSemicolons(token));
					}
					break;
				case 18:
					if (hasCoords) {
						wrapper.setFromClassName(token);
					}
					break;
				case 19:
					if (hasCoords) {
						wrapper.setToClassName(token);
					}
					break;
				default:
					break;
				}
				++count;
			}
			// Coordinates are attached in order, and only in the three-point layout.
			if (hasCoords) {
				arrow.addElement(c1);
				arrow.addElement(c2);
				arrow.addElement(c3);
			}
			wrapper.setArrow(arrow);

			ClipboardTool.this.log.log(Level.FINE, "ClipboardTool.PASTE_ACTION_arrowWrapper = "
				+ wrapper);

			// Arrows are checked against skippedIds by the id of their diagram's subsystem.
			addEntry("ARROW", wrapper);
		}

		// Parses an INTERACTION record; fields 1 to 14 follow the order written by
		// interactionLine.
		private void parseInteraction(final String section) throws Exception {
			final Interaction i = new Interaction();
			final InteractionClipboardItem wrapper = new InteractionClipboardItem();
			// Interactions carry no subsystem id, so a fixed id is set for the skip check in
			// addEntry. It matches only if skippedIds holds that same value.
			wrapper.setExternalId("model");
			final StringTokenizer st = new StringTokenizer(section,
				ClipboardTool.this.separator);
			int count = 0;
			while (st.hasMoreTokens()) {
				final String token = st.nextToken();
				switch (count) {
				case 0:
					break;
				case 1:
					i.setName(ClipboardTool.this.unescapeSemicolons(token));
					break;
				case 2:
					wrapper.setFromName(ClipboardTool.this.unescapeSemicolons(token));
					break;
				case 3:
					wrapper.setToName(ClipboardTool.this.unescapeSemicolons(token));
					break;
				case 4:
					i.setUserLabel(new Boolean(token));
					break;
				case 5:
					i.setDelaytype(token);
					break;
				case 6:
					i.setType(token);
					break;
				case 7:
					i.setPlainDescription(ClipboardTool.this.unescapeSemicolons(token));
					break;
				case 8:
					i.setStaticImpact(Double.parseDouble(token));
					break;
				case 9:
					i.setLabel(ClipboardTool.this.unescapeSemicolons(token));
					break;
				case 10:
					i.setDescription(ClipboardTool.this.unescapeSemicolons(ClipboardTool.this.unescapeNewlines(token)));
					break;
				case 11:
					i.setPolarity(Integer.parseInt(token));
					break;
				case 12:
					i.setDelay(Double.parseDouble(token));
					break;
				case 13:
					wrapper.setFromClassName(token);
					break;
				case 14:
					wrapper.setToClassName(token);
					break;
				default:
					break;
				}
				++count;
			}

			wrapper.setInteraction(i);

			ClipboardTool.this.log.log(Level.FINE, "ClipboardTool.PASTE_ACTION_interactionWrapper = "
				+ wrapper);

			addEntry("INTERACTION", wrapper);

		}

		// Parses a LABEL record. The single position coordinate is always attached, even when the
		// position fields are missing.
		private void parseLabel(final String section) throws Exception {
			final Label label = new Label();
			final Coord c = new Coord();
			final LabelClipboardItem wrapper = new LabelClipboardItem();
			final StringTokenizer st = new StringTokenizer(section,
				ClipboardTool.this.separator);
			int count = 0;
			while (st.hasMoreTokens()) {
				final String token = st.nextToken();
				switch (count) {
				case 0:
					break;
				case 1:
					wrapper.setExternalId(token);
					break;
				case 2:
					label.setName(ClipboardTool.this.unescapeSemicolons(token));
					break;
				case 3:
					label.setWidth(Integer.parseInt(token));
					break;
				case 4:
					label.setHeight(Integer.parseInt(token));
					break;
				case 5:
					c.setXpos(Integer.parseInt(token));
					break;
				case 6:
					c.setYpos(Integer.parseInt(token));
					break;
				case 7:
					label.setStyle(ClipboardTool.this.unescapeSemicolons(token));
					break;
				case 8:
					label.setFontstyle(ClipboardTool.this.unescapeSemicolons(token));
					break;
				default:
					break;
				}
				++count;
			}

			label.addElement(c);

			wrapper.setLabel(label);

			ClipboardTool.this.log.log(Level.FINE, "ClipboardTool.PASTE_ACTION_labelWrapper = "
				+ wrapper);

			addEntry("LABEL", wrapper);
		}

		// Parses a FACTOR record. Field 1 is the parent subsystem id used to place the factor,
		// while field 9 becomes the factor's own external id.
		private void parseFactor(final String section) throws Exception {
			final Factor f = new Factor();
			final FactorClipboardItem wrapper = new FactorClipboardItem();
			final StringTokenizer st = new StringTokenizer(section,
				ClipboardTool.this.separator);
			int count = 0;
			while (st.hasMoreTokens()) {
				final String token = st.nextToken();
				switch (count) {
				case 0:
					break;
				case 1:
					wrapper.setExternalId(token);
					break;
				case 2:
					f.setName(ClipboardTool.this.unescapeSemicolons(token));
					break;
				case 3:
					f.setType(token);
					break;
				case 4:
					f.setUnit(ClipboardTool.this.unescapeSemicolons(token));
					break;
				case 5:
					f.setFormulaType(token);
					break;
				case 6:
					f.setPlainDescription(ClipboardTool.this.unescapeSemicolons(token));
					break;
				case 7:
					f.setInitialValue(Double.parseDouble(token));
					break;
				case 8:
					f.setDescription(ClipboardTool.this.unescapeSemicolons(ClipboardTool.this.unescapeNewlines(token)));
					break;
				case 9:
					f.setExternalId(token);
					break;
				case 10:
					f.setUseDependencies(new Boolean(token));
					break;
				case 11:
					// Trimming also turns a single orBlank space into an empty string, so an empty
					// formula text comes back empty.
					f.setFormulaText(ClipboardTool.this.unescapeSemicolons(token).trim());
					break;
				case 12:
					f.setPaloId(token);
					break;
				case 13:
					f.setPaloType(token.trim());
					break;
				default:
					break;
				}
				++count;
			}

			wrapper.setFactor(f);

			ClipboardTool.this.log.log(Level.FINE, "ClipboardTool.PASTE_ACTION_factorWrapper = "
				+ wrapper);

			addEntry("FACTOR", wrapper);

		}

		// Parses an XYSERIES record. Field 1 is the name of the owning factor, resolved when the
		// series is inserted.
		private void parseXYSeries(final String section) throws Exception {
			final XYSeries series = new XYSeries();
			final XYSeriesClipboardItem wrapper = new XYSeriesClipboardItem();
			final StringTokenizer st = new StringTokenizer(section,
				ClipboardTool.this.separator);
			int count = 0;
			while (st.hasMoreTokens()) {
				final String token = st.nextToken();
				switch (count) {
				case 0:
					break;
				case 1:
					wrapper.setFactorName(token);
					// factor name
					break;
				case 2:
					series.setXunit(ClipboardTool.this.unescapeSemicolons(token));
					break;
				case 3:
					series.setType(token);
					break;
				case 4:
					series.setInterpolator(token);
					break;
				case 5:
					series.setYunit(token);
					break;
				case 6:
					series.setName(ClipboardTool.this.unescapeSemicolons(token));
					break;
				case 7:
					series.setText(ClipboardTool.this.unescapeSemicolons(token));
					break;
				default:
					break;
				}
				++count;
			}

			wrapper.setSeries(series);

			ClipboardTool.this.log.log(Level.INFO,
				"ClipboardTool.PASTE_ACTION_seriesWrapper = " + wrapper);

			addEntry("XYSERIES", wrapper);

		}

		// Parses a CARD record into a Card, used only to carry the name, unit and description into
		// a new factor.
		private void parseCard(final String section) throws Exception {
			final Card card = new Card();
			final CardClipboardItem wrapper = new CardClipboardItem();
			final StringTokenizer st = new StringTokenizer(section,
				ClipboardTool.this.separator);
			int count = 0;
			while (st.hasMoreTokens()) {
				final String token = st.nextToken();
				switch (count) {
				case 0:
					break;
				case 1:
					card.setName(ClipboardTool.this.unescapeSemicolons(token));
					break;
				case 2:
					card.setUnit(ClipboardTool.this.unescapeSemicolons(token));
					break;
				case 3:
					card.setDescription(ClipboardTool.this.unescapeSemicolons(ClipboardTool.this.unescapeNewlines(token)));
					break;

				default:
					break;
				}
				++count;
			}

			wrapper.setCard(card);

			ClipboardTool.this.log.log(Level.FINE, "ClipboardTool.PASTE_ACTION_cardWrapper = "
				+ wrapper);
			addEntry("CARD", wrapper);

		}

		// Parses a BOX record. Field 13 is the referenced subsystem id or the text null.
		private void parseBox(final String boxSection) throws Exception {
			final Box box = new Box();
			final Coord c = new Coord();
			final NamedBoxClipboardItem wrapper = new NamedBoxClipboardItem();
			final StringTokenizer st = new StringTokenizer(boxSection,
				ClipboardTool.this.separator);
			int count = 0;
			while (st.hasMoreTokens()) {
				final String token = st.nextToken();
				switch (count) {
				case 0:
					break;
				case 1:
					wrapper.setExternalId(token);
					break;
				case 2:
					box.setName(ClipboardTool.this.unescapeSemicolons(token));
					break;
				case 3:
					box.setNavcoords(token);
					break;
				case 4:
					box.setWidth(Integer.parseInt(token));
					break;
				case 5:
					box.setHeight(Integer.parseInt(token));
					break;
				case 6:
					box.setIcon(ClipboardTool.this.unescapeSemicolons(token));
					break;
				case 7:
					box.setAngle(Double.parseDouble(token));
					break;
				case 8:
					box.setStyle(ClipboardTool.this.unescapeSemicolons(token));
					break;
				case 9:
					box.setFontstyle(ClipboardTool.this.unescapeSemicolons(token));
					break;
				case 10:
					box.setGhost(new Boolean(token));
					break;
				case 11:
					c.setXpos(Integer.parseInt(token));
					break;
				case 12:
					c.setYpos(Integer.parseInt(token));
					break;
				case 13:
					wrapper.setRefExternalId(token);
				default:
					break;
				}
				++count;
			}
			box.addElement(c);

			wrapper.setBox(box);

			ClipboardTool.this.log.log(Level.FINE, "ClipboardTool.PASTE_ACTION_boxWrapper = "
				+ wrapper);

			addEntry("BOX", wrapper);
		}

		// Parses a CARDBOX record into a plain box. insertCardBoxes looks up its factor by name.
		private void parseCardBox(final String cardSection) throws Exception {
			final Box card = new Box();
			final Coord c = new Coord();
			final BoxClipboardItem wrapper = new BoxClipboardItem();
			final StringTokenizer st = new StringTokenizer(cardSection,
				ClipboardTool.this.separator);
			int count = 0;
			while (st.hasMoreTokens()) {
				final String token = st.nextToken();
				switch (count) {
				case 0:
					break;
				case 1:
					card.setName(ClipboardTool.this.unescapeSemicolons(token));
					break;
				case 2:
					card.setNavcoords(token);
					break;
				case 3:
					card.setWidth(Integer.parseInt(token));
					break;
				case 4:
					card.setHeight(Integer.parseInt(token));
					break;
				case 5:
					card.setIcon(ClipboardTool.this.unescapeSemicolons(token));
					break;
				case 6:
					card.setAngle(Double.parseDouble(token));
					break;
				case 7:
					card
						.setStyle(ClipboardTool.this.unescapeSemicolons(token));
					break;
				case 8:
					card.setGhost(new Boolean(token));
					break;
				case 9:
					c.setXpos(Integer.parseInt(token));
					break;
				case 10:
					c.setYpos(Integer.parseInt(token));
					break;

				default:
					break;
				}
				++count;
			}

			card.addElement(c);

			wrapper.setBox(card);

			ClipboardTool.this.log.log(Level.FINE, "ClipboardTool.PASTE_ACTION_cardBoxWrapper = "
				+ wrapper);

			addEntry("CARDBOX", wrapper);

		}

        // Parses an IMAGEBOX record. Field 6, when present, is the source directory of the image
        // file.
        private void parseImagebox(final String imageboxSection) throws Exception {
            final Imagebox imagebox = new Imagebox();
            final Coord c = new Coord();
            final ImageboxClipboardItem wrapper = new ImageboxClipboardItem();
            final StringTokenizer st = new StringTokenizer(imageboxSection,
                    ClipboardTool.this.separator);
            int count = 0;
            while (st.hasMoreTokens()) {
                final String token = st.nextToken();
                switch (count) {
                    // case 0 is ignored because it contains only the section tag
                    case 1:
                        imagebox.setFilename(ClipboardTool.this.unescapeSemicolons(token));
                        break;
                    case 2:
                        imagebox.setWidth(Integer.parseInt(token));
                        break;
                    case 3:
                        imagebox.setHeight(Integer.parseInt(token));
                        break;
                    case 4:
                        c.setXpos(Integer.parseInt(token));
                        break;
                    case 5:
                        c.setYpos(Integer.parseInt(token));
                        break;
                    case 6:
                        wrapper.setDirectory(token);
                    default:
                        break;
                }
                ++count;
            }
            imagebox.addElement(c);

            wrapper.setImagebox(imagebox);

            ClipboardTool.this.log.log(Level.FINE, "ClipboardTool.PASTE_ACTION_imageboxWrapper = "
                    + wrapper);
            addEntry("IMAGEBOX", wrapper);
        }

		// Insertion order matters. Factors come before series and boxes so they can be found by
		// name. Interactions come before arrows, which attach to existing interactions. Cards come
		// before card boxes so the factors made from cards exist.
		private void insertAll(final Project project) {
			insertFactors(project);
			insertXYSeries(project);
			insertBoxes(project);
			insertLabels(project);
			insertInteractions(project);
			insertArrows(project);
			insertCards(project);
			insertCardBoxes(project);
            insertImageboxes(project);
		}

		// Inserts each queued factor unless a factor with the same name already exists in the
		// project. The parent subsystem is found by the remapped id; if none matches, the factor
		// goes directly into the project. A factor whose subsystem id is in skippedIds is not
		// inserted.
		private void insertFactors(final Project project) {
			final ArrayList list =
				(ArrayList) this.entriesByType.get(
					"FACTOR");
			for (int i = 0; i < list.size(); ++i) {
				final FactorClipboardItem wrapper = (FactorClipboardItem) list.get(i);
				String subsystemExternalId = wrapper.getExternalId();
				if (this.idRemap.get(subsystemExternalId) != null) {
					subsystemExternalId =
						(String) this.idRemap.get(subsystemExternalId);
				}
				final Factor factor = wrapper.getFactor();
				final String factorName = factor.getName();
				List l =
					project.findElementsByClassAndProperty(Factor.class,
						"name", factorName, 2);
				if (l.size() > 0) {
					final String msg =
						I18N.get("Errors").getString(
							"ClipboardTool.PASTE_ACTION_insertFactorsIntoModel1_{0}",
							factorName);
					ClipboardTool.this.log.log(Level.INFO, msg);
				} else {
					// the name is recorded even if the factor is skipped below
					this.insertedFactorNames.add(factorName);
					if (!this.skippedIds.contains(subsystemExternalId)) {
						l =
							project.findElementsByClassAndProperty(
								Subsystem.class, "externalId",
								subsystemExternalId, 2);
						if (l.size() > 0) {
							final Subsystem parentSubsystem =
								(Subsystem) l.get(0);
							parentSubsystem.addElement(wrapper.getFactor());
						} else {
							ClipboardTool.this.contextManager.getProject().addElement(
								wrapper.getFactor());
						}
					}
				}
			}
		}

		// Adds each queued series to the named factor when that factor was inserted in this run
		// and has no series of the same type yet. Series for factors that already existed are only
		// logged.
		private void insertXYSeries(final Project project) {
			final ArrayList list =
				(ArrayList) this.entriesByType.get("XYSERIES");
			for (int i = 0; i < list.size(); ++i) {
				final XYSeriesClipboardItem wrapper = (XYSeriesClipboardItem) list.get(i);
				final String factorName = wrapper.getFactorName();
				if (!this.insertedFactorNames.contains(factorName)) {
					final String msg =
						I18N.get("GUI").getString(
							"ClipboardTool.insertXYSeriesIntoModel_factor_{0}_is_already_there",
							factorName);
					ClipboardTool.this.log.log(Level.INFO, msg);
				} else {
					final List l =
						project.findElementsByClassAndProperty(Factor.class,
							"name", factorName, 2);
					if (l.size() > 0) {
						final XYSeries series = wrapper.getSeries();
						final Factor factor = (Factor) l.get(0);
						ClipboardTool.this.log.log(Level.FINE,
							"Adding xyseries {0} to factor {1}", new Object[] {
								series.getName(), factor.getName() });
						final String type = series.getType();
						final List l2 =
							factor.getElementsByClassAndProperty(
								XYSeries.class, "type", type, 2);
						if (l2.size() < 1) { // factor has no series of that type yet
							factor.addElement(series); // add it
						}
					} else {
						final String msg =
							I18N.get("GUI").getString(
								"ClipboardTool.insertXYSeriesIntoModel_factor_{0}_not_found",
								factorName);
						ClipboardTool.this.log.log(Level.INFO, msg);
					}
				}
			}

		}

		// Each CARD record becomes a new factor in the target subsystem with the card's name, unit
		// and description, unless a factor of that name exists anywhere in the project.
		private void insertCards(final Project project) {
			final ArrayList list =
				(ArrayList) this.entriesByType.get("CARD");
			for (int i = 0; i < list.size(); ++i) {
				final CardClipboardItem wrapper = (CardClipboardItem) list.get(i);
				final Card card = wrapper.getCard();
				final String cardName = card.getName();
				List l =
						project.findElementsByClassAndProperty(Factor.class, "name", cardName, 2);
				if (l.size() > 0) {
					final String msg = I18N.get("Errors").getString("ClipboardTool.PASTE_ACTION_insertFactorsIntoModel1_{0}", cardName);
					ClipboardTool.this.log.log(Level.INFO, msg);
				} else {
					//simply create new factor in subsystem
					final Factor f = new Factor();
					f.setName(card.getName());
					f.setUnit(card.getUnit());
					f.setDescription(card.getDescription());
					this.targetSubsystem.addElement(f);
				}

			}
		}

		// Each card box refers to the project's first factor of its name and is skipped when there
		// is none. If the target diagram has no element of that name, the box is added unless the
		// factor's subsystem is the target subsystem or lies below it. If same-named elements
		// exist, an add is tried for each one that is a box referring to a subsystem; addToDiagram
		// ignores repeats, so the box is added at most once.
		private void insertCardBoxes(final Project project) {
			final ArrayList list =
				(ArrayList) this.entriesByType.get("CARDBOX");
			for (int i = 0; i < list.size(); ++i) {
				final BoxClipboardItem wrapper = (BoxClipboardItem) list.get(i);
				final Box cardBox = wrapper.getBox();
				final String cardBoxName = cardBox.getName();
				boolean okToInsert = false;
				List l = project.findElementsByClassAndProperty(Factor.class, "name", cardBoxName, 2);
				if (l.size() > 0) {
					cardBox.setRef((Element2) l.get(0));
					okToInsert = true;
				} else {
					final String msg = I18N.get("Errors").getString("ClipboardTool.PASTE_ACTION_insertBoxesIntoModel1_{0}", cardBoxName);
					ClipboardTool.this.log.log(Level.INFO, msg);
				}
				if (okToInsert) {
					final List dest = this.targetDiagram.getElementsByName(cardBoxName);
					if (dest.size() == 0) {
						// card is not contained, insert it
						Subsystem child = null;
						Subsystem parent = null;
						if (cardBox.getRef() instanceof Factor) { // only factor boxes are checked
							child = (Subsystem) cardBox.getRef().getParentElement(); // get parent subsystem of factor
							parent = (Subsystem) this.targetDiagram.getRef(); // get subsystem of the diagram the factorbox is inserted to
							if (isDescendantOf(child, parent)) { //factor belongs to diagram or one of its children
								final String msg = I18N.get("Errors").getString("ClipboardTool.could_not_paste_{0}_into_{2}_because_of_child_{1}", cardBox, child, parent);
								ClipboardTool.this.log.log(Level.INFO, msg);
								continue;
							}
						}

						addToDiagram(this.targetDiagram, cardBox);
					} else {
						// cardBox is already contained, insert it once for
						// every box of that name pointing to a subsystem
						for (int j = 0; j < dest.size(); ++j) {
							if (dest.get(j) instanceof Box
									&& ((Box) dest.get(j)).getRef() instanceof Subsystem) {
								addToDiagram(this.targetDiagram, cardBox);
							}
						}
					}
				}
			}
		}

        // For each image box, if the project has a relative directory and that directory exists,
        // copies the image from the directory recorded in the clipboard into it. A failed copy is
        // logged and the box is still added. Every image box is then added to the target diagram
        // and registered with the diagram's first ImageboxGroup, which is created when absent.
        private void insertImageboxes(final Project project) {
            final ArrayList list =
                    (ArrayList) this.entriesByType.get("IMAGEBOX");
            for (int i = 0; i < list.size(); ++i) {
                final ImageboxClipboardItem wrapper = (ImageboxClipboardItem) list.get(i);
                final Imagebox imagebox = wrapper.getImagebox();
                if (!"".equals(project.getRelativeDirectory())) {
                    // copy the image file into the model directory
                    String sourceFilename = wrapper.getDirectory() + File.separator + imagebox.getFilename();
                    File sourceFile = new File(sourceFilename);
                    String relDir = ClipboardTool.this.contextManager.getProject().getRelativeDirectory();
                    File modelDir = new File(relDir);

                    if (modelDir.exists()) {
                        try {
                            LogConfigurator.getErrorHandler().printMessage("ClipboardTool.insertImageboxesIntoModel", (Object) null);
                            FileUtils.copyFileToDirectory(sourceFile, modelDir);
                        } catch (IOException ioe) {
                            ClipboardTool.this.log.log(Level.SEVERE, "ClipboardTool.insertImageboxesIntoModel_error_{0}", new Object[] {ioe.toString()});
                        }
                    }
                }

                addToDiagram(this.targetDiagram, imagebox);

                final List<Object> l = this.targetDiagram.getElementsByClass(ImageboxGroup.class);
                
                // create the ImageboxGroup if the diagram has none
                ImageboxGroup ibGroup = null;
                if (l.size() == 0) {
                	ibGroup = new ImageboxGroup();
					this.targetDiagram.addElement(ibGroup);
                } else {
                	ibGroup = (ImageboxGroup) l.get(0);
                }
                ibGroup.addRefs(imagebox);
            }
        }

        /**
		 * Check, if the child subsystem is a descendant of the parent subsystem.<br>
		 * If both are the same, <code>true</code> will return. A null subsystem will return with <code>false</code>.
		 * @param child is the suspected child subsystem
		 * @param parent is the suspected ancestor subsystem
		 * @return <code>true</code> if parent is child or one of its ancestors
		 */
		private boolean isDescendantOf(final Subsystem child, final Subsystem parent) {
			// Example: with A above B above C, isDescendantOf(C, A) climbs from C to B to A and
			// returns true, while isDescendantOf(A, C) climbs from A until a parent that is not a
			// subsystem and returns false.
			if (child == null || parent == null) {
				return false;
			}
			
			if (child == parent) {
				return true;
			}
			
			// go up to the parent subsystem and compare again
			Subsystem child2 = null;
			if(child.getParentElement() instanceof Subsystem){
				child2 = (Subsystem) child.getParentElement();
			}
			// The self-parent test stops the climb if a subsystem ever reports itself as its own
			// parent.
			if (child2 != null && child2 != child) {
				return isDescendantOf(child2, parent);
			}
			
			// no more parent subsystems, assume no descendant
			return false;
		}
		
		// Places each queued BOX on the diagram of the subsystem with its remapped external id,
		// logging when that subsystem or its diagram is missing. A factor box refers to the
		// project's first factor of its name. A subsystem box refers to the subsystem with its
		// remapped reference id and is allowed to overlap same-named boxes.
		private void insertBoxes(final Project project) {
			final ArrayList list =
				(ArrayList) this.entriesByType.get("BOX");
			for (int i = 0; i < list.size(); ++i) {
				final NamedBoxClipboardItem wrapper = (NamedBoxClipboardItem) list.get(i);
				String externalId = wrapper.getExternalId();
				if (this.idRemap.get(externalId) != null) {
					externalId = (String) this.idRemap.get(externalId);
				}
				if (!this.skippedIds.contains(externalId)) {
					List l =
						project.findElementsByClassAndProperty(
							Subsystem.class, "externalId", externalId, 2);
					if (l.size() > 0) {
						final Subsystem s = (Subsystem) l.get(0);
						l = project.findElementsByRef(s, Diagram.class);
						if (l.size() > 0) {
							final Diagram d = (Diagram) l.get(0);
							final Box box = wrapper.getBox();
							final String boxName = box.getName();
							boolean okToInsert = false;
							boolean allowSubsystemOverlapping = false;

							String refExternalId = wrapper.getRefExternalId();
							// The text null marks a box that did not refer to a subsystem when it
							// was copied.
							if ("null".equals(refExternalId)) {
								l =
									project.findElementsByClassAndProperty(
										Factor.class, "name", boxName, 2);
								if (l.size() > 0) {
									box.setRef((Element2) l.get(0));
									okToInsert = true;
								} else {
									final String msg =
										I18N.get("Errors").getString(
											"ClipboardTool.PASTE_ACTION_insertBoxesIntoModel1_{0}",
											boxName);
									ClipboardTool.this.log.log(Level.INFO, msg);
								}
							} else {
								// box pointing to a subsystem
								if (this.idRemap.get(refExternalId) != null) {
									refExternalId = (String) this.idRemap.get(refExternalId);
								}
								// Subsystem boxes may sit beside same-named boxes; this flag
								// changes how the loop below treats existing boxes.
								allowSubsystemOverlapping = true;
								l =
									project.findElementsByClassAndProperty(
										Subsystem.class, "externalId",
										refExternalId, 2);
								if (l.size() > 0) {
									box.setRef((Element2) l.get(0));
									okToInsert = true;
								} else {
									final String msg =
										I18N.get("Errors").getString(
											"ClipboardTool.PASTE_ACTION_insertBoxesIntoModel2_{0}",
											boxName);
									ClipboardTool.this.log.log(Level.INFO, msg);
								}
							}

							// With no same-named element on the diagram, the box is added only if
							// canPlaceBox allows it, and its ghost flag from the clipboard is
							// overridden to false.
							if (okToInsert) {
								final List dest = d.getElementsByName(boxName);
								if (dest.size() == 0) {
									// box is not contained, check if possibly to
									// insert it; if so: insert
									if (canPlaceBox(d, box)) {
										box.setGhost(false);
										addToDiagram(d, box);
									}
								} else {
									// box is already contained, check, if box is
									// a pointer to a subsystem and insert the
									// element
									for (int j = 0; j < dest.size(); ++j) {
										if (dest.get(j) instanceof Box) {
											if (((Box) dest.get(j)).getRef() instanceof Subsystem) {
												if (allowSubsystemOverlapping) { 
													break;
												}
												Subsystem child = null;
												Subsystem parent = null;
												if (box.getRef() instanceof Factor) { // only factor boxes are checked
													child = (Subsystem) box.getRef().getParentElement(); // get parent subsystem of factor
													parent = (Subsystem) d.getRef(); // get subsystem of the diagram the factorbox is inserted to
													if (isDescendantOf(child, parent)) { //factor belongs to diagram or one of its children
														final String msg = I18N.get("Errors").getString("ClipboardTool.could_not_paste_{0}_into_{2}_because_of_child_{1}", box, child, parent);
														ClipboardTool.this.log.log(Level.INFO, msg);
														continue;
													}
												}

												addToDiagram(d, box);
											} else {
												if (allowSubsystemOverlapping) {
													addToDiagram(d, box);
												}
											}
										}
									}
								}
							}

						} // end if diagram
						else {
							final String msg = I18N.get("Errors").getString("ClipboardTool.PASTE_ACTION_insertBoxesIntoModel3_{0}", externalId);
							ClipboardTool.this.log.log(Level.INFO, msg);
						}
					} // end if subsystem externalId
					else {
						final String msg = I18N.get("Errors").getString("ClipboardTool.PASTE_ACTION_insertBoxesIntoModel4_{0}", externalId);
						ClipboardTool.this.log.log(Level.INFO, msg);
					}
				} // end if boxes externalId
			}
		}

		// Adds each queued label to the diagram of its remapped subsystem, unless that diagram
		// already has a label of the same name. Missing subsystems or diagrams are logged.
		private void insertLabels(final Project project) {
			final ArrayList list =
				(ArrayList) this.entriesByType.get("LABEL");

			for (int i = 0; i < list.size(); ++i) {
				final LabelClipboardItem wrapper = (LabelClipboardItem) list.get(i);
				String externalId = wrapper.getExternalId();
				if (this.idRemap.get(externalId) != null) {
					externalId = (String) this.idRemap.get(externalId);
				}
				if (!this.skippedIds.contains(externalId)) {
					List l =
						project.findElementsByClassAndProperty(
							Subsystem.class, "externalId", externalId, 2);
					if (l.size() > 0) {
						final Subsystem s = (Subsystem) l.get(0);
						l = project.findElementsByRef(s, Diagram.class);
						if (l.size() > 0) {
							final Diagram d = (Diagram) l.get(0);
							final Label label = wrapper.getLabel();
							// check is label is already contained
							// if so do not insert it
							final String labelName = label.getName();
							l =
								d.findElementsByClassAndProperty(Label.class,
									"name", labelName, 2);
							if (l.size() > 0) {
								final String msg =
									I18N.get("Errors").getString(
										"ClipboardTool.PASTE_ACTION_insertLabelsIntoModel1_{0}_{1}",
										label, d.getName());
								ClipboardTool.this.log.log(Level.INFO, msg);
							} else {
								// label must be clear now, so insert it
								addToDiagram(d, label);
							}
						} else {
							final String msg =
								I18N.get("Errors").getString(
									"ClipboardTool.PASTE_ACTION_insertLabelsIntoModel2_{0}",
									externalId);
							ClipboardTool.this.log.log(Level.INFO, msg);
						}
					} else {
						final String msg =
							I18N.get("Errors").getString(
								"ClipboardTool.PASTE_ACTION_insertLabelsIntoModel3_{0}",
								externalId);
						ClipboardTool.this.log.log(Level.INFO, msg);
					}
				}
			}
		}

		// Resolves each interaction's endpoints as the first project elements of the recorded
		// classes and names, then adds the interaction to the model unless an equivalent one
		// exists. An unknown class name or a missing endpoint skips that interaction with a log
		// message.
		private void insertInteractions(final Project project) {
			final ArrayList list =
				(ArrayList) this.entriesByType.get("INTERACTION");
			for (int i = 0; i < list.size(); ++i) {
				final InteractionClipboardItem wrapper =
					(InteractionClipboardItem) list.get(i);
				final String fromName = wrapper.getFromName();
				final String toName = wrapper.getToName();
				Class fromClass = null;
				Class toClass = null;
				final String fromClassName = wrapper.getFromClassName();
				final String toClassName = wrapper.getToClassName();
				List fromList = null;
				List toList = null;
				try {
					fromClass = Class.forName(fromClassName);
					toClass = Class.forName(toClassName);
				} catch (final ClassNotFoundException ex) {
					final String msg =
						I18N.get("Errors").getString(
							"ClipboardTool.PASTE_ACTION_insertInteractionsIntoModel1_{0}_{1}",
							fromClassName, toClassName);
					ClipboardTool.this.log.log(Level.INFO, msg);
					continue; // continue to check all other interactions
				}
				fromList =
					project.findElementsByClassAndProperty(fromClass, "name",
						fromName, 2);
				toList =
					project.findElementsByClassAndProperty(toClass, "name",
						toName, 2);
				final Interaction interaction = wrapper.getInteraction();
				if (fromList.size() != 0 && toList.size() != 0) {
					interaction.setFrom((Element2) fromList.get(0));
					interaction.setTo((Element2) toList.get(0));

					//check, if interaction is already contained
					final Model model = ClipboardTool.this.screenState.getModel().getScenario().getModel();
					if (!containsInteraction(model, interaction)) {
						ClipboardTool.this.log.log(Level.FINE,
							"ClipboardTool.PASTE_ACTION_adding interaction "
								+ interaction);
						model.addElement(interaction);
					}
				} else {
					final String msg =
						I18N.get("Errors").getString(
							"ClipboardTool.PASTE_ACTION_insertInteractionsIntoModel2_{0}",
							interaction);
					ClipboardTool.this.log.log(Level.INFO, msg);
				}

			}
		}

		/**
		 * Checks, if the model already contains an interaction with the same
		 * source, target and type
		 */
		private boolean containsInteraction(final Model model,
		                                    final Interaction interaction) {

			// Targets are compared by identity and types with equals, so a match needs the very
			// same target object and an equal type.
			boolean contained = false;
			final List interactions =
				model.getElementsByClassAndProperty(Interaction.class,
					"from", interaction.getFrom(), 2);
			for (int i = 0; i < interactions.size(); ++i) {
				final Interaction iteratedInteraction =
					(Interaction) interactions.get(i);
				if ((interaction.getTo() == iteratedInteraction.getTo())
					&& iteratedInteraction.getType().equals(
						interaction.getType())) {
					contained = true;
					ClipboardTool.this.log.log(Level.FINE,
						"ClipboardTool.PASTE_ACTION" + interaction + " is already contained");
					break;
				}
			}
			return contained;
		}

		// For each queued arrow on the diagram of its remapped subsystem, the endpoints are the
		// first boxes with the recorded names on that diagram. The reference is the interaction
		// from the same-named model element of the recorded class to the matching target element.
		// The arrow is added only when the diagram has no arrow with that reference and the arrow
		// does not join two non-internal boxes.
		private void insertArrows(final Project project) {
			final ArrayList list =
				(ArrayList) this.entriesByType.get("ARROW");
			for (int i = 0; i < list.size(); ++i) {
				final ArrowClipboardItem wrapper = (ArrowClipboardItem) list.get(i);
				String externalId = wrapper.getExternalId();
				if (this.idRemap.get(externalId) != null) {
					externalId = (String) this.idRemap.get(externalId);
				}
				if (!this.skippedIds.contains(externalId)) {
					final List l =
						project.findElementsByClassAndProperty(
							Subsystem.class, "externalId", externalId, 2);
					if (l.size() > 0) {
						final Subsystem s = (Subsystem) l.get(0);
						final List ll = project.findElementsByRef(s, Diagram.class);
						if (ll.size() > 0) {
							final Diagram d = (Diagram) ll.get(0);
							final Arrow arrow = wrapper.getArrow();
							final String fromSystemName = wrapper.getFromName();
							final String toSystemName = wrapper.getToName();
							final List fromBoxes =
								d.findElementsByClassAndProperty(Box.class,
									"name", fromSystemName, 2);
							final List toBoxes =
								d.findElementsByClassAndProperty(Box.class,
									"name", toSystemName, 2);
							Box from = null;
							Box to = null;
							if (fromBoxes.size() != 0 && toBoxes.size() != 0) {
								from = (Box) fromBoxes.get(0);
								to = (Box) toBoxes.get(0);
								arrow.setFrom(from);
								arrow.setTo(to);
							} else {
								final String msg =
									I18N.get("Errors").getString(
										"ClipboardTool.PASTE_ACTION_insertArrowsIntoModel1_{0}_{1}",
										fromSystemName, toSystemName);
								ClipboardTool.this.log.log(Level.INFO, msg);
								continue;
							}

							Class fromClass = null;
							Class toClass = null;
							final String fromClassName = wrapper.getFromClassName();
							final String toClassName = wrapper.getToClassName();
							List fromList = null;
							List toList = null;
							try {
								fromClass = Class.forName(fromClassName);
								toClass = Class.forName(toClassName);
							} catch (final ClassNotFoundException ex) {
								final String msg =
									I18N.get("Errors").getString(
										"ClipboardTool.PASTE_ACTION_insertArrowsIntoModel2_{0}_{1}",
										fromClassName, toClassName);
								ClipboardTool.this.log.log(Level.INFO, msg);
								continue; // continue to check all other Arrows
							}
							// The same names are used a second time, this time to find model
							// elements of the recorded classes rather than boxes.
							fromList =
								project.findElementsByClassAndProperty(
									fromClass, "name", wrapper.getFromName(), 2);
							toList =
								project.findElementsByClassAndProperty(toClass,
									"name", wrapper.getToName(), 2);
							Element2 fromEl = null;
							Element2 toEl = null;
							if (fromList.size() != 0 && toList.size() != 0) {
								fromEl = (Element2) fromList.get(0);
								toEl = (Element2) toList.get(0);
							} else {
								final String msg =
									I18N.get("Errors").getString(
										"ClipboardTool.PASTE_ACTION_insertArrowsIntoModel3_{0}_{1}",
										fromSystemName, toSystemName);
								ClipboardTool.this.log.log(Level.INFO, msg);
								continue;
							}

							final List interactions =
								project.findElementsByClassAndProperty(
									Interaction.class, "from", fromEl, 2);
							if (interactions.size() != 0) {
								// search for interaction
								for (int j = 0; j < interactions.size(); ++j) {
									final Interaction interaction =
										(Interaction) interactions.get(j);
									// Only the first interaction whose target equals the resolved
									// target is used. If none matches, the arrow is dropped
									// without a message.
									if (interaction.getTo().equals(toEl)) {
										arrow.setRef(interaction);
										if (!containsArrowRef(d, arrow)
											&& !isBoxToBoxArrow(arrow)) {
											addToDiagram(d, arrow);
										}
										break;
									}
								}
							} else {
								final String msg =
									I18N.get("Errors").getString(
										"ClipboardTool.PASTE_ACTION_insertArrowsIntoModel4_{0}",
										fromSystemName, toSystemName);
								ClipboardTool.this.log.log(Level.INFO, msg);
							}

						} // end if diagram
					} // end if subsystem externalId
				} // end if arrows externalId
			}

		}

		/**
		 * Checks whether the arrow connects two boxes that are both not internal
		 */
		private boolean isBoxToBoxArrow(final Arrow arrow) {
			final Element2 elementFrom = arrow.getFrom();
			final Element2 elementTo = arrow.getTo();
			if (elementFrom instanceof Box
				&& elementTo instanceof Box
				&& !((Box) elementFrom).isInternal()
				&& !((Box) elementTo).isInternal()) {
				return true;
			}
			return false;
		}

		/**
		 * Checks, if the diagram already contains an arrow with the same ref
		 * as the specified arrow
		 */
		private boolean containsArrowRef(final Diagram d, final Arrow arrow) {
			boolean contains = false;
			final List arrows =
				d.getElementsByClassAndProperty(Arrow.class, "ref",
					arrow.getRef(), 2);
			if (arrows.size() > 0) {
				contains = true;
			}
			return contains;
		}

		/**
		 * Checks whether the box can be placed in the diagram. A box referring
		 * to a factor cannot be placed in the diagram of a subsystem found
		 * above the factor's subsystem.
		 * @param diagram the diagram to insert into
		 * @param box the box to insert
		 * @return <code>true</code> if the box can be placed
		 */
		private boolean canPlaceBox(final Diagram diagram, final Box box) {
			// Example: with the factor in B and B inside A, the walk starts at A, the parent of
			// the factor's subsystem. Pasting into A's diagram finds A and refuses. Pasting into
			// B's own diagram never meets B on the way up and is allowed. A factor whose subsystem
			// sits directly in a scenario is always allowed.
			boolean canPlace = true;
			final Subsystem currentSubsystem =
				(Subsystem) diagram.getRef();
			Subsystem boxScenario = null;
			final Element2 ref = box.getRef();
			if (ref instanceof Subsystem) {
				boxScenario = (Subsystem) ref; // boxes referring to a subsystem
				// can always be placed
				return canPlace;
			} else {
				// want to insert a factor
				// get the parent of the factor's subsystem
				Element2 el = ((Subsystem) ((Factor) ref).getParentElement()).getParentElement();
				if (el instanceof Scenario) {
					// factor is situated in scenario
					return true;
				} else {
					boxScenario = (Subsystem) el;
				}

				// iterate upward subsystem - subsystem until currentSubsystem is
				// found or no parent is there
				Subsystem scenarioDown = boxScenario;
				while (scenarioDown != null) {
					if (scenarioDown == currentSubsystem) {
						// the diagram's subsystem lies above the factor, so cannot place
						canPlace = false;
						break; // while loop
					} else {
						el = scenarioDown.getParentElement();
						if (el instanceof Subsystem) {
							scenarioDown = (Subsystem) el; // go one level up
						} else {
							break;
						}
					}
				} // end while
			}
			return canPlace;
		}

		// Adds an element to a diagram only if the diagram does not already contain it. When that
		// diagram is the one shown in the active sheet, the element is also inserted into the view
		// so it appears at once; for other diagrams only the model changes.
		private void addToDiagram(final Group diagram, final Element2 el) {
		    //insert to model only if the element is not already contained by the diagram
		    if (!diagram.containsElement(el)) {
		        //add to the diagram
		        diagram.addElement(el);
		        
		        //insert element also to diagram control if current abstraction is selected in control
		        final IDiagramControl diagramControl = (IDiagramControl) ClipboardTool.this.diagramTool.getActiveSheet();
		        final Diagram diagramOfControl = (Diagram) diagramControl.getAbstraction();
		        if (diagramOfControl == diagram) {
		            diagramControl.insert(el);
		        }

		    }
		}
		
		@Override
		public void refresh() {
			// Paste is enabled only in causal analysis and quantification, not in exploration as
			// copy and cut are.
			final String name = ClipboardTool.this.contextManager.getCurrentWorkstep().getName();
			if ("Causal_analysis".equals(name)
				|| "Quantification".equals(name)) {
				setEnabled(true);
			} else {
				setEnabled(false);
			}

		}

	};

	/**
	 * Cut runs copy with a true argument, which makes copy remove the selection after setting the
	 * clipboard.
	 */
	private final IDecisiveAction cutAction = new AbstractDecisiveAction(
		"ClipboardTool.cut") {
		@Override
		public void actionPerformed(ActionEvent e) {
			ClipboardTool.this.log.log(Level.INFO,
				I18N.get("GUI").getString("ClipboardTool.CUT_ACTION_startCut"));
			ClipboardTool.this.copyAction.withArguments(new Object[] {
				Boolean.valueOf(true) }).actionPerformed(e);

		}

		@Override
		public void refresh() {
			final String name = ClipboardTool.this.contextManager.getCurrentWorkstep().getName();
			if ("Causal_analysis".equals(name)
				|| "Quantification".equals(name)
				|| "Exploration".equals(name)) {
				setEnabled(true);
			} else {
				setEnabled(false);
			}

		}

	};

	/**
	 * Replace ';' by '/xyz/' for export
	 */
	private String escapeSemicolons(final String s) {
		// Null passes through unchanged so that orBlank can turn it into a blank afterwards.
		if (s == null) {
			return s;
		}
		// The separator is used as a regular expression; a semicolon has no special meaning there.
		return s.replaceAll(this.separator, "/xyz/");
	}

	/**
	 * Undo escape of ';' on import
	 */
	private String unescapeSemicolons(final String s) {
		// Expects a non-null string; the parse methods pass only tokenizer output, which is never
		// null.
		return s.replaceAll("/xyz/", this.separator);
	}

	/**
	 * Replace null and empty values by " "
	 */
	private String orBlank(final String s) {
		// StringTokenizer skips empty fields, so a single space keeps each record's field count
		// fixed. Paste reads that space back as the value.
		if (s == null) {
			return " ";
		}
		if (s.length() == 0) {
			return " ";
		}
		return s;
	}

	@Override
	protected ISheet instantiateSheet(final Object key) {
		// The tool provides no sheet of its own; it works on the diagram tool's active sheet.
		return null;
	}
	
	/**
	 * replaces all \n in the string with the newline placeholder
	 * @param string - can be null
	 * @return replaced string, or null if the string is null
	 **/
	private String escapeNewlines(final String string) {
	    if (string == null) {
	        return string;
	    }
        // Uses a literal replace rather than a regular expression, so the placeholder's characters
        // need no escaping.
        return string.replace("\n", "<CONSIDEONL!>");  
    }

    /**
     * replaces all newline placeholders in the string with \n
     * @param string - must not be null
     * @return replaced string
     **/
	private String unescapeNewlines(final String string) {
	    // Expects a non-null string. The parse methods call it before unescapeSemicolons, which
	    // reverses the escaping order of the writers.
	    return string.replace("<CONSIDEONL!>", "\n");  
	}
}
