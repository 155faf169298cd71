package de.fenmedor.gui.tools.explorer;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.BaseAction;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.DialogFactory;
import de.fenmedor.gui.ToolScreen;
import de.fenmedor.gui.tools.ISheet;
import de.fenmedor.gui.tools.diagrams.DiagramCellFactory;
import de.fenmedor.gui.tools.diagrams.DiagramKitFactory;
import de.fenmedor.gui.util.LayoutUtilities;
import de.fenmedor.gui.util.MouseUtilities;
import de.fenmedor.i18n.I18N;
import de.fenmedor.ModelerSettings;
import de.fenmedor.model.ModelAdapter;
import de.fenmedor.model.SubsystemChangeListener;
import de.fenmedor.model.elems.Aggregate;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Group;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.model.visitors.ElementVisitor;
import de.fenmedor.model.visitors.ElementVisitor2;
import de.fenmedor.text.WildcardPattern;
import de.fenmedor.util.LogConfigurator;
import de.norvovio.isp.krueger.export.ExportUI;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Die eigentlichen Methoden des ModelExplorers.
 */
public class ModelExplorerTool extends AbstractExplorerTool implements ModelExplorerTool2
{

	@Override
	public void initialize()
	{
		super.initialize();
		diagramEditing = (DiagramCellFactory) componentFactory.findComponent("DiagramEditing");
		diagramTool = (DiagramKitFactory) componentFactory.findTool("DiagramTool");

		// Add tool specific actions:
		//
		String key = LayoutUtilities.joinWithDot("DiagramTool", "openDiagram");
		openDiagramAction = actionRegistry.getAction(key);
		actionRegistry.registerAction(new ToggleModelExplorerAction(contextManager, appFrame, this, screenState));

		// Create context menu
		keyHandler = new ExplorerContextMenu(tree, this, diagramEditing, screenState);
		model = new SubsystemChangeListener()
		{

			/**
			 * Ein Element im Explorer muss aktualisiert werden.
			 */
			public void elementChanged(Element2 element)
			{
				ModelElementNode node = nodesByElement.get(element);
				if (node != null)
				{
					treeModel.nodeChanged(node);
				}
			}

			/**
			 * Eine Zuordnung von Subsystem zu Subsystem wurde aufgehoben.
			 * Vorher wurde das Subsystem detachChild im Modell aufgerufen.
			 */
			public void disconnectSubsystems(Subsystem parent, Subsystem child)
			{
				DefaultMutableTreeNode parentNode = getNode(parent);
				// Falls nicht im Explorer, dann war das Parent nicht sichtbar. Fehler ignorieren.
				if (parentNode == null) return;
				ModelElementNode childNode = nodesByElement.get(child);
				// Falls kein Knoten für das Kind existiert, dann ok.
				if (childNode == null) return;

				// Ansonsten muss das Kind-Element entfernt werden.

				nodesByElement.remove(child);
				childNode.removeFromParent();
				treeModel.nodeStructureChanged(parentNode);
				expandedSubsystems.remove(child);
			}

			/**
			 * Ein Subsystem wurde einem Subsystem zugeordnet.
			 */
			public void connectSubsystems(Subsystem parent, Subsystem child)
			{
				DefaultMutableTreeNode parentNode = getNode(parent);
				// Falls nicht im Explorer, dann war das Parent nicht sichtbar. Fehler ignorieren.
				if (parentNode == null) return;
				ModelElementNode childNode = new ModelElementNode(child);

				// Das Kind wird nun neu dem Parent-Subsystem zugeordnet.
				nodesByElement.put(child, childNode);
				parentNode.add(childNode);
				treeModel.nodeStructureChanged(parentNode);
			}

			public void attachFactor(Subsystem parent, Factor factor)
			{
				DefaultMutableTreeNode parentNode = getNode(parent);
				// Falls nicht im Explorer, dann war das Parent nicht sichtbar. Fehler ignorieren.
				if (parentNode == null) return;
				ModelElementNode factorNode = new ModelElementNode(factor);
				nodesByElement.put(factor, factorNode);
				int first = findFirstSubsystemIndex(parentNode);
				if (first >= 0)
				{
					parentNode.insert(factorNode, first);
				}
				else
				{
					parentNode.add(factorNode);
				}
				treeModel.nodeStructureChanged(parentNode);
			}

			public void attachAggregate(Subsystem parent, Aggregate aggregate)
			{
				DefaultMutableTreeNode parentNode = getNode(parent);
				// Falls nicht im Explorer, dann war das Parent nicht sichtbar. Fehler ignorieren.
				if (parentNode == null) return;
				ModelElementNode aggregateNode = new ModelElementNode(aggregate);
				nodesByElement.put(aggregate, aggregateNode);
				int first = findFirstSubsystemIndex(parentNode);
				if (first >= 0)
				{
					parentNode.insert(aggregateNode, first);
				}
				else
				{
					parentNode.add(aggregateNode);
				}
				treeModel.nodeStructureChanged(parentNode);
			}

			public void detachFactor(Subsystem parent, Factor factor)
			{
				DefaultMutableTreeNode parentNode = getNode(parent);
				// Falls nicht im Explorer, dann war das Parent nicht sichtbar. Fehler ignorieren.
				if (parentNode == null) return;
				ModelElementNode factorNode = nodesByElement.get(factor);
				// Falls kein Knoten für das Kind existiert, dann ok.
				if (factorNode == null) return;

				// Ansonsten muss das Kind-Element entfernt werden.

				nodesByElement.remove(factor);
				try
				{
					factorNode.removeFromParent();
				}
				catch (Exception e1)
				{ // Sollte prinzipiell nicht passieren. Fehler egal.

				}
				treeModel.nodeStructureChanged(parentNode);
			}

			public void detachAggregate(Subsystem parent, Aggregate aggregate)
			{
				DefaultMutableTreeNode parentNode = getNode(parent);
				// Falls nicht im Explorer, dann war das Parent nicht sichtbar. Fehler ignorieren.
				if (parentNode == null) return;
				ModelElementNode aggregateNode = nodesByElement.get(aggregate);
				// Falls kein Knoten für das Kind existiert, dann ok.
				if (aggregateNode == null) return;

				// Ansonsten muss das Kind-Element entfernt werden.

				nodesByElement.remove(aggregate);
				try
				{
					aggregateNode.removeFromParent();
				}
				catch (Exception e1)
				{ // Sollte prinzipiell nicht passieren. Fehler egal.

				}
				treeModel.nodeStructureChanged(parentNode);
			}

			public void attachFactorBetween(Subsystem parent, Factor factor, Subsystem newParent)
			{
				DefaultMutableTreeNode parentNode = getNode(parent);
				// Falls nicht im Explorer, dann war das Parent nicht sichtbar. Fehler ignorieren.
				if (parentNode == null) return;
				DefaultMutableTreeNode newParentNode = getNode(newParent);
				// Falls nicht im Explorer, dann war das Parent nicht sichtbar. Fehler ignorieren.
				if (newParentNode == null) return;
				ModelElementNode factorNode = nodesByElement.get(factor);
				// Falls kein Knoten für das Kind existiert, dann ok.
				if (factorNode == null) return;

				try
				{
					// Ansonsten wird das Kind-Element verschoben.

					factorNode.removeFromParent();

					// Beim einfügen wird mit berücksichtigt, dass die Subsystem-Nodes im Baum immer
					// NACH den Element-Nodes stehen müssen.
					int first = findFirstSubsystemIndex(newParentNode);
					if (first >= 0)
					{
						// Es gibt mindestens einen Subsystem-Node -> davor einfügen
						newParentNode.insert(factorNode, first);
					}
					else
					{
						// Es gibt keine Subsystem-Nodes -> hinzufügen ist ok
						newParentNode.add(factorNode);
					}
				}
				catch (Exception e1)
				{
					// Fehler soll das System nicht beeinflussen
				}
				treeModel.nodeStructureChanged(parentNode);
				treeModel.nodeStructureChanged(newParentNode);
			}

			public void attachSubsystemBetween(Subsystem parent, Subsystem child, Subsystem newParent)
			{
				DefaultMutableTreeNode parentNode = getNode(parent);
				// Falls nicht im Explorer, dann war das Parent nicht sichtbar. Fehler ignorieren.
				if (parentNode == null) return;
				DefaultMutableTreeNode newParentNode = getNode(newParent);
				// Falls nicht im Explorer, dann war das Parent nicht sichtbar. Fehler ignorieren.
				if (newParentNode == null) return;
				ModelElementNode childNode = nodesByElement.get(child);
				// Falls kein Knoten für das Kind existiert, dann ok.
				if (childNode == null) return;

				// Ansonsten wird das Kind-Element verschoben.
				try
				{
					childNode.removeFromParent();
					// Subsysteme kommen hinter alle anderen - also hinter die Subsysteme
					newParentNode.insert(childNode, newParentNode.getChildCount());
				}
				catch (Throwable e1)
				{ // Auf keinen Fall den Programmablauf unterbrechen. Nicht möglich - Fehler ignorieren

				}
				treeModel.nodeStructureChanged(parentNode);
				treeModel.nodeStructureChanged(newParentNode);
			}

			public void attachAggregateBetween(Subsystem parent, Aggregate aggregate,
					Subsystem newParent)
			{
				DefaultMutableTreeNode parentNode = getNode(parent);
				// Falls nicht im Explorer, dann war das Parent nicht sichtbar. Fehler ignorieren.
				if (parentNode == null) return;
				DefaultMutableTreeNode newParentNode = getNode(newParent);
				// Falls nicht im Explorer, dann war das Parent nicht sichtbar. Fehler ignorieren.
				if (newParentNode == null) return;
				ModelElementNode aggregateNode = nodesByElement.get(aggregate);
				// Falls kein Knoten für das Kind existiert, dann ok.
				if (aggregateNode == null) return;

				try
				{
					// Ansonsten wird das Kind-Element verschoben.

					aggregateNode.removeFromParent();

					// Beim einfügen wird mit berücksichtigt, dass die Subsystem-Nodes im Baum immer
					// NACH den Element-Nodes stehen müssen.
					int first = findFirstSubsystemIndex(newParentNode);
					if (first >= 0)
					{
						// Es gibt mindestens einen Subsystem-Node -> davor einfügen
						newParentNode.insert(aggregateNode, first);
					}
					else
					{
						// Es gibt keine Subsystem-Nodes -> hinzufügen ist ok
						newParentNode.add(aggregateNode);
					}
				}
				catch (Exception e1)
				{
					// Fehler soll das System nicht beeinflussen
				}
				treeModel.nodeStructureChanged(parentNode);
				treeModel.nodeStructureChanged(newParentNode);
			}

			/**
			 * Ein Element im Explorer muss aktualisiert werden.
			 */
			public void elementUpdated(Element2 parent, boolean includingChildren)
			{
				ModelElementNode node = nodesByElement.get(parent);
				if (node != null)
				{
					treeModel.nodeChanged(node);
				}
			}
		};

		nodesByElement = new HashMap<>();
		expandedSubsystems = new HashMap<>();
		actionRegistry.registerAction(new ToggleStatisticsAction(tree));

		actionRegistry.registerAction(saveAsAction);
		actionRegistry.registerAction(printAction);

		configureTree();
		addProjectListeners();
		addTreeListeners();

		// Only needed if the explorer is active at start up time.
		if (ModelerSettings.isShowModelExplorer())
		{
			// Build up the tree
			clearFilter(false);

			attachModelListener();
		}

	}

	/**
	 * Entfernt alle Kinder von rootNode und baut den Baum aus dem Modell neu auf,
	 * je nach Einstellung mit oder ohne Hierarchie.
	 */
	@Override
	protected void clearFilter(boolean expand)
	{
		suppressSelection = ModelerSettings.isModelExplorerHierarchyMode();
		selectedItems = null;
		if (filterField != null) filterField.setText("");
		tree.setBackground(Color.WHITE);

		//aktuali sachen entfernen
		rootNode.removeAllChildren();

		Map newNodesByElement = new HashMap<Object, Object>();
		Model model = contextManager.getScenario().getModel();
		if (!expand) expandedSubsystems.put(model, true);
		ModelElementNode root = new ModelElementNode(model);
		setEnabledFor(root, model);
		rootNode.add(root);
		newNodesByElement.put(model, root);

		addGroupNodes(root, model, newNodesByElement);
		// Loesche die alte Liste
		nodesByElement.clear();
		nodesByElement = newNodesByElement;

		treeModel.nodeStructureChanged(rootNode);
		tree.expandRow(0);
	}

	public JTextField getSearchField()
	{
		return filterField;
	}

	void refreshShownElements()
	{
		if (selectedItems == null)
		{
			clearFilter(true);
		}
		else
		{
			showElements(selectedItems);
		}
	}

	void attachModelListener()
	{
		// Add the subsystem change listener.
		contextManager.getProject().addModelListener((SubsystemChangeListener) model);
	}

	/**
	 * Zeigt die gegebenen Elemente im Explorer an. Im Hierarchiemodus werden die
	 * übergeordneten Subsysteme mit eingefügt und die Knoten der Elemente aufgeklappt.
	 * @param content the elements.
	 */
	protected void showElements(List content)
	{
		suppressSelection = ModelerSettings.isModelExplorerHierarchyMode();
		selectedItems = content;
		tree.setBackground(new Color(250, 245, 245));
		rootNode.removeAllChildren();
		nodesByElement.clear();

		List<Object> nodes = new ArrayList<Object>();

		// Add all elements as nodes.
		if (!suppressSelection)
		{
			for (Iterator i = content.iterator(); i.hasNext();)
			{
				Element2 element = (Element2) i.next();
				ModelElementNode node = new ModelElementNode(element);
				nodesByElement.put(element, node);
				rootNode.add(node);
			}
		}
		else
		{
			for (Iterator i = content.iterator(); i.hasNext();)
			{
				Element2 element = (Element2) i.next();
				if (!nodesByElement.containsKey(element))
				{
					ModelElementNode newRootNode = new ModelElementNode(element);
					nodes.add(newRootNode);
					newRootNode.setMarked(expandedSubsystems.containsKey(element));
					nodesByElement.put(element, newRootNode);
					Element2 parent = element.getParentElement();
					while (parent instanceof Subsystem)
					{
						ModelElementNode destroyMe = nodesByElement.get(parent);
						if (destroyMe != null)
						{
							destroyMe.add(newRootNode);

							//parent und die kinder dadrunter sind schon vorhanden
							break;
						}

						ModelElementNode nextRootNode = new ModelElementNode(parent);

						nextRootNode.setMarked(expandedSubsystems.containsKey(parent));
						nodesByElement.put(parent, nextRootNode);
						nextRootNode.add(newRootNode);
						newRootNode = nextRootNode;
						parent = parent.getParentElement();
					}
					if (!(parent instanceof Subsystem)) rootNode.add(newRootNode);
				}
				// ansonsten sind schon geöflnete subkinder vorhanden
			}
		}


		// Notify of changes:
		treeModel.nodeStructureChanged(rootNode);

		// Expand if required:
		if (!suppressSelection)
		{
			tree.expandRow(0);
		}
		else
		{
			for (Iterator iterator = nodes.iterator(); iterator.hasNext();)
			{
				DefaultMutableTreeNode node = (ModelElementNode) iterator.next();
				if (node.isLeaf())
				{
					node = (DefaultMutableTreeNode) node.getParent();
				}
				TreePath path = new TreePath(node.getPath());
				tree.expandPath(path);

			}
		}
	}


	/**
	 * Insert element nodes for the given group recursively.
	 * @param element the parent node.
	 * @param group the group.
	 * @param newNodesByElement collects the created node for each element.
	 */
	protected void addGroupNodes(ModelElementNode element, Group group, Map newNodesByElement)
	{
		List<Factor> factors = group.getElementsByClass(Factor.class);
		ModelUtilities.sortByName(factors);
		for (Factor factor : factors)
		{
			ModelElementNode node = new ModelElementNode(factor);
			newNodesByElement.put(factor, node);
			if (!suppressSelection)
			{
				rootNode.add(node);
			}
			else
			{
				element.add(node);
			}
		}
		List<Aggregate> aggregates = group.getElementsByClass(Aggregate.class);
		ModelUtilities.sortByName(aggregates);
		for (Aggregate aggregate : aggregates)
		{
			ModelElementNode node = new ModelElementNode(aggregate);
			newNodesByElement.put(aggregate, node);
			if (!suppressSelection)
			{
				rootNode.add(node);
			}
			else
			{
				element.add(node);
			}
		}
		List<Subsystem> subsystems = group.getElementsByClass(Subsystem.class);
		ModelUtilities.sortByName(subsystems);
		for (Subsystem subsystem : subsystems)
		{
			ModelElementNode node = new ModelElementNode(subsystem);
			setEnabledFor(node, subsystem);
			newNodesByElement.put(subsystem, node);
			if (!suppressSelection)
			{
				rootNode.add(node);
			}
			else
			{
				element.add(node);
			}
			addGroupNodes(node, subsystem, newNodesByElement);
		}
	}

	/**
	 * Add listeners between the project and the model explorer.
	 */
	private void addProjectListeners()
	{
		// Add project listener to rebuild the tree in case
		// the model changes (e.g. on file open).
		contextManager.addContextListener(new ModelAdapter()
		{
			@Override
			public void projectRenamed(Project oldValue, Project newValue)
			{
				expandedSubsystems.clear();
				nodesByElement.clear();
				// Rebuild tree in case the model explorer is visible:
				if (ModelerSettings.isShowModelExplorer())
				{
					// Build up the tree
					clearFilter(false);

					attachModelListener();
				}
			}

			/**
			 * If the name of the subsystem is changed, it has to be handled differently.
			 */
			@Override
			public void subsystemRenamed(Subsystem oldValue, Subsystem newValue)
			{
				if (ModelerSettings.isShowModelExplorer() && ModelerSettings.isLinkExplorerAndModel())
				{
					selectElement(newValue);
				}
				highlightSubsystems(oldValue, newValue);
			}
		});

		// Listen for selection events on the DiagramTool's screen:
		DiagramKitFactory dt = diagramTool;
		ToolScreen screen = dt.getParentPane();
		if (screen != null)
		{
			screen.addSelectionListener(new ChangeListener()
			{
				public void stateChanged(ChangeEvent e)
				{
					if (ModelerSettings.isShowModelExplorer() && ModelerSettings.isLinkExplorerAndModel())
					{
						revealSelection(false);
					}
				}
			});
		}
	}

	/**
	 * Ein Element war umbenannt im editor
	 */
	private void highlightSubsystems(Subsystem oldValue, Subsystem newValue)
	{
		// for safety
		if (nodesByElement == null) return;
		ModelElementNode modelElementNode = nodesByElement.get(oldValue);
		if (modelElementNode != null)
		{
			modelElementNode.setColor(Color.black);
			treeModel.nodeChanged(modelElementNode);
		}

		Object el = nodesByElement.get(newValue);
		if (el != null)
		{
			ModelElementNode node = (ModelElementNode) el;
			node.setColor(Color.blue);
			treeModel.nodeChanged(node);
		}
	}

	/**
	 * Reveal the selected factor or aggregate.
	 * @param forceOpen select the current subsystem if no factor or aggregate is selected.
	 */
	void revealSelection(boolean forceOpen)
	{
		Object selection = screenState.getSelection();
		if (selection instanceof Box)
		{
			Element2 element = ((Box) selection).getRef();
			if (element instanceof Factor)
			{
				selectElement(element);
				return;
			}
			else if (element instanceof Aggregate)
			{
				selectElement(element);
				return;
			}
		}
		if (forceOpen)
			selectElement(contextManager.getSubsystem());
	}

	/**
	 * Wir hören auf doppelte klicks im model explorer UND tastendrucke
	 */
	private void addTreeListeners()
	{
		// Add tree mouse listeners:
		tree.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				int x = e.getX();
				int y = e.getY();
				if (MouseUtilities.isPopupOrRightClick(e))
				{
					TreePath path = tree.getPathForLocation(x, y);
					TreePath[] paths = tree.getSelectionPaths();
					if (!isPathSelected(paths, path))
					{
						// Adjust path selection...
						tree.setSelectionPath(path);
					}

					keyHandler.showPopup(x, y);
				}
				else if (e.getClickCount() == 2)
				{
					TreePath path = tree.getPathForLocation(x, y);
					if (path == null) return;
					ModelElementNode node = (ModelElementNode) path.getLastPathComponent();
					if (node != null)
					{
						Object element = node.getUserObject();
						if (element instanceof Subsystem)
						{
							Subsystem sys = (Subsystem) element;
							openSubsystem(sys);
						}
						else if (element instanceof Factor)
						{
							Factor factor = (Factor) element;
							revealFactor(factor);
						}
						else if (element instanceof Aggregate)
						{
							Aggregate aggregate = (Aggregate) element;
							revealAggregate(aggregate);
						}
					}
				}
			}
		});

		// For getting keyboard-coordinates for doing key-hand-eye-coordination with the
		// mouse's position.
		tree.addMouseMotionListener(new MouseMotionAdapter()
		{
			@Override
			public void mouseMoved(MouseEvent e)
			{
				mouseX = e.getX();
				mouseY = e.getY();
			}
		});
		tree.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				if (e.getKeyCode() == KeyEvent.VK_CONTEXT_MENU)
				{
					keyHandler.showPopup(mouseX, mouseY);
				}
				else
				{
					keyHandler.handleKey(e);
				}
			}
		});
	}

	protected void revealAggregate(Aggregate aggregate)
	{
		// Open the aggregate's parent:
		Subsystem openedParent = contextManager.getSubsystem();
		Subsystem parent = (Subsystem) aggregate.getParentElement();
		if (openedParent != parent)
		{
			openSubsystem(parent);
		}

		// .. and select the aggregate.
		Project p = aggregate.getProject();
		// Find all boxes which reference this aggregate:
		List boxes = p.findElementsByRef(aggregate, Box.class);
		for (int n = 0; n < boxes.size(); ++n)
		{
			Box box = (Box) boxes.get(n);
			if (box.isInternal())
			{
				// .. select the box in the diagram:
				screenState.setSelection(box);
				break;
			}
		}
	}

	/**
	 * Reveal the given factor.
	 */
	void revealFactor(Factor factor)
	{
		Subsystem openedParent = contextManager.getSubsystem();
		Subsystem parent = (Subsystem) factor.getParentElement();
		if (openedParent != parent)
		{
			openSubsystem(parent);
		}
		// Find all boxes which reference this factor:
		Project p = factor.getProject();
		List boxes = p.findElementsByRef(factor, Box.class);
		for (int n = 0; n < boxes.size(); ++n)
		{
			Box box = (Box) boxes.get(n);
			if (box.isInternal())
			{
				// .. select the box in the diagram:
				screenState.setSelection(box);
				break;
			}
		}
	}

	/**
	 * Open the given subsystem.
	 * @param sub the subsystem.
	 */
	void openSubsystem(Subsystem sub)
	{
		if (sub == null) return;
		List diagrams = sub.getProject().findElementsByRef(sub, Diagram.class);
		Object[] args =
		{
				diagrams.get(0)
		};
		openDiagramAction.withArguments(args).actionPerformed(null);
	}

	@Override
	public JComponent getPresentation()
	{
		if (panel == null)
		{
			panel = createPanel();
		}
		return panel;
	}

	/**
	 * Returns the tree, creating the presentation if needed.
	 */
	protected JComponent getView()
	{
		getPresentation(); // lazy
		return tree;
	}

	/**
	 * Liefert den Knoten des Elements; ohne Hierarchie immer rootNode.
	 */
	private DefaultMutableTreeNode getNode(Element2 model)
	{
		if (!ModelerSettings.isModelExplorerHierarchyMode())
		{
			return rootNode;
		}
		return (DefaultMutableTreeNode) nodesByElement.get(model);
	}

	public void setExpanded(Subsystem sub, boolean expanded)
	{
		ModelElementNode node = nodesByElement.get(sub);
		if (node != null)
		{
			node.setMarked(expanded);
			treeModel.nodeChanged(node);
		}
		// remember the expanded state:
		if (expanded)
		{
			expandedSubsystems.put(sub, true);
		}
		else
		{
			expandedSubsystems.remove(sub);
		}

	}

	public FindDialog getFindDialog()
	{
		if (findDialog == null)
		{
			findDialog = new FindDialog(null, I18N.get("GUI").getString("FindDialog.find"))
			{
				/**
				 * We try to restore the parameters of the last
				 * search on the project.
				 */
				@Override
				protected void onBeforeShow()
				{
					String settings = ModelerSettings.getFindDialogSettings();
					// The settings are kept in the preferences or the settings file: tab and line
					// feed, which the search box cannot take, are delimiters both can store.
					StringTokenizer st = new StringTokenizer(settings, "\t");
					int elements = st.countTokens();
					// There must be 6 tokens or more (1st is optional!)
					if (elements < 6) return;
					if (elements >= 7)
					{
						// We have items in the history:
						String text = st.nextToken();
						StringTokenizer stItems = new StringTokenizer(text, "\n");
						while (stItems.hasMoreTokens())
						{
							searchBox.addItem(stItems.nextToken());
						}
						if (searchBox.getItemCount() > 0)
						{
							searchBox.setSelectedIndex(0);
						}
					}
					currentSubsystemButton.setSelected(Boolean.parseBoolean(st.nextToken()));
					allSubsystemsButton.setSelected(Boolean.parseBoolean(st.nextToken()));
					subsystemBox.setSelected(Boolean.parseBoolean(st.nextToken()));
					factorBox.setSelected(Boolean.parseBoolean(st.nextToken()));
					caseSensitiveBox.setSelected(Boolean.parseBoolean(st.nextToken()));
					wholeWordBox.setSelected(Boolean.parseBoolean(st.nextToken()));
				}

				/**
				 * We store the search details for the next search.
				 */
				@Override
				protected void onSearched()
				{
					String delim0 = "\t";
					String delim1 = "\n";
					StringBuffer sb = new StringBuffer();
					int n = searchBox.getItemCount();
					if (n > 0)
					{
						StringBuffer sbItems = new StringBuffer();
						for (int i = 0; i < n; ++i)
						{
							sbItems.append(searchBox.getItemAt(i) + delim1);
						}
						sb.append(sbItems.toString() + delim0);
					}
					sb.append(currentSubsystemButton.isSelected() + delim0);
					sb.append(allSubsystemsButton.isSelected() + delim0);
					sb.append(subsystemBox.isSelected() + delim0);
					sb.append(factorBox.isSelected() + delim0);
					sb.append(caseSensitiveBox.isSelected() + delim0);
					sb.append(wholeWordBox.isSelected() + delim0);
					ModelerSettings.setFindDialogSettings(sb.toString());

					WildcardPattern matcher = getResult();
					if (matcher != null)
					{
						// Make model explorer visible
						if (!ModelerSettings.isShowModelExplorer())
						{
							ModelerSettings.setShowModelExplorer(true);
							// Update the menu
							((BaseAction) actionRegistry.getAction("explorer.ToggleModelExplorerAction")).setSelected(true);
							appFrame.setModelExplorerEnabled(true);
							appFrame.applyLayout();
						}
						// Set the text in the search field:
						filterEnabled = false;
						getSearchField().setText(getSearchText());
						filterEnabled = true;
						// Find all elements in the explorer:
						findMatches(matcher, isAllSubsystemsSelected(), isSubsystemSelected(), isFactorSelected());
						// .. and select the first found factor in the tree and the diagram:
						if (!selectedItems.isEmpty() && selectedItems.get(0) instanceof Factor)
						{
							revealFactor((Factor) selectedItems.get(0));
							selectElement((Factor) selectedItems.get(0));
						}
					}
				}
			};
		}
		return findDialog;
	}

	/**
	 * @return the tree.
	 */
	public JTree getExplorer()
	{
		return tree;
	}

	/**
	 * Diese Methode liefert den Index des ersten Knoten unterhalb von node, welche in der Baumdarstellung
	 * eines ModelExplorers ein Subsystem enthalten. Die Knoten stehen immer nach den Knoten,
	 * welche nicht Subsystems enthalten. Ist kein passender Knoten vorhanden, so wird -1 zurückgeliefert.
	 */
	private int findFirstSubsystemIndex(DefaultMutableTreeNode node)
	{
		int n = node.getChildCount();
		for (int i = 0; i < n; ++i)
		{
			if (((ModelElementNode) node.getChildAt(i)).getUserObject() instanceof Subsystem)
			{
				return i;
			}
		}
		return -1;
	}

	@Override
	protected ISheet instantiateSheet(Object targets)
	{
		return null;
	}

	/**
	 * Filters the explorer by the given text; an empty text restores the full view.
	 */
	@Override
	public void filter(String filter)
	{
		if (filter == null || filter.equals(""))
		{
			// default view:

			clearFilter(true);
		}
		else
		{
			// Surround the text with wildcards:
			if (filter.charAt(0) != '*')
			{
				filter = '*' + filter;
			}
			if (filter.charAt(filter.length() - 1) != '*')
			{
				filter = filter + '*';
			}
			// Find all elements restricted by the text. Do it on the whole model.
			findMatches(new WildcardPattern(filter, true, false), true, true, true);
		}
	}

	/**
	 * Find all the matches of the given search criteria and hand them over
	 * to the showElements method.
	 * @param all          Search the whole model?
	 * @param containers   Search containers (Subsystems)?
	 * @param leaves       Search leaf elements (Factors)?
	 */
	public void findMatches(WildcardPattern matcher, boolean all, boolean containers, boolean leaves)
	{
		List matches = new ArrayList();
		if (all)
		{

			collectMatches(matcher, matches, contextManager.getScenario().getModel(), all, containers,
					leaves);
		}
		else
		{
			Subsystem parent = contextManager.getSubsystem();
			if (parent != null)
			{
				// Search only the direct elements of the current subsystem:
				collectMatches(matcher, matches, parent, all, containers, leaves);
			}
		}
		showElements(matches);
	}

	/**
	 * Collect all matches in the group.
	 */
	private void collectMatches(final WildcardPattern matcher, final List matches, Group root,
			boolean all, final boolean containers, final boolean leaves)
	{
		if (!all)
		{
			List elements = root.getElements();
			int l = elements.size();
			for (int i = 0; i < l; ++i)
			{
				matchElement((Element2) elements.get(i), matcher, matches, containers, leaves);
			}
		}
		else
		{
			ElementVisitor visitor = new ElementVisitor(new ElementVisitor2()
			{
				@Override
				public void leaveElement(Element2 element)
				{
					matchElement(element, matcher, matches, containers, leaves);
				}
			})
			{
				@Override
				public void enterElement(Element2 element)
				{
					if (element instanceof Aggregate) return;
					super.enterElement(element);
				}
			};
			root.accept(visitor);
		}
	}

	/**
	 * Check if the given element matches and if so add it to the matches.
	 */
	private void matchElement(Element2 element, WildcardPattern matcher, List matches, boolean containers,
			boolean leaves)
	{
		if (element instanceof Factor)
		{
			Factor factor = (Factor) element;
			if (leaves && matcher.matches(factor.getName()))
			{
				matches.add(factor);
			}
		}
		else if (element instanceof Subsystem)
		{
			Subsystem subsystem = (Subsystem) element;
			if (containers && matcher.matches(subsystem.getName()))
			{
				matches.add(subsystem);
			}
		}
		else if (element instanceof Aggregate)
		{
			Aggregate aggregate = (Aggregate) element;
			if (leaves && matcher.matches(aggregate.getName()))
			{
				matches.add(aggregate);
			}
		}
	}

	private IDecisiveAction openDiagramAction;

	/** JTree mutationen Listener benoetigt zeigerkoordinaten*/
	private int mouseX;
	private int mouseY;

	private final IDecisiveAction saveAsAction = new AbstractDecisiveAction("ModelExplorerTool.saveAs")
	{

		@Override
		public void actionPerformed(ActionEvent ev)
		{
			Window ui = DialogFactory.currentWindow();
			JComponent component = getView();
			String title = I18N.get("GUI").getString("ModelExplorerTool.title");
			try
			{
				ExportUI.exportDialog(component, ui, title);
			}
			catch (IOException ioex)
			{
				LogConfigurator.getErrorHandler().errorWithCause("SAVEAS.ioerror", ioex);
			}

		}
	};

	private final IDecisiveAction printAction = new AbstractDecisiveAction("ModelExplorerTool.print")
	{

		@Override
		public void actionPerformed(ActionEvent ev)
		{
			PrintRequestAttributeSet atts = new HashPrintRequestAttributeSet();

			if (!System.getProperty("os.name").trim().startsWith("Mac"))
			{
				atts.add(new Copies(1));
				atts.add(MediaSizeName.ISO_A4);
				atts.add(OrientationRequested.LANDSCAPE);
			}

			String title = I18N.get("GUI").getString("ModelExplorerTool.title");
			JComponent component = getView();

			IDecisiveAction printAction = actionRegistry.getAction("FileDialogue.print").withArguments(
					new Object[]
					{
							component, title
					});
			printAction.actionPerformed(ev);
		}
	};
	private DiagramCellFactory diagramEditing;
	private DiagramKitFactory diagramTool;

}
