/*
 * Builds and runs the application's main window. The constructor reads the view flags from the
 * stored settings. initialize resolves its collaborators, selects the main tool, creates the frame
 * and lays it out. addTool rebuilds the content panel from the tool bar, the main tool, the
 * optional side-bar tool pane and, by getLayoutMode, the explorer and issues splits. The enable
 * setters and setExplorersShown only record flags and mark the layout dirty; applyLayout does the
 * rebuild later. Closing the window goes through quit, which runs the registered quit action and
 * ends the process once no registered frame remains.
 */
package de.fenmedor.gui.layout;

import de.fenmedor.IFileDialogue;
import de.fenmedor.AppSettings;
import de.fenmedor.AppUtils;
import de.fenmedor.ModelerSettings;
import de.fenmedor.ResourceLoader;
import de.fenmedor.actions.IActionRegistry;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.ToolScreen;
import de.fenmedor.gui.swing.StyledTabbedPane;
import de.fenmedor.gui.tools.SheetTool;
import de.fenmedor.gui.tools.olap.explorer.OlapConnectionHandler;
import de.fenmedor.gui.util.ApplicationFrameUtilities;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.licence.LicenceChecker;
import de.fenmedor.model.ContextManager2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Properties;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import nl.jj.swingx.gui.modal.JModalFrame;

/**
 * The main window of the application. It lays out the tool bar, the main tool
 * and the optional explorer and issues panes.
 */
@SuppressWarnings("serial")
class ApplicationFrame extends  AbstractPane 	implements ToolScreen ,IApplicationFrame{

	/**
	 * The logger is named after this class's package, so it follows that package's log
	 * configuration.
	 */
	private Logger logger = Logger.getLogger( getClass().getPackage().getName() );

	/**
	 * Resolved in initialize from children; quit and the Mac integration use it.
	 */
	private IActionRegistry actionRegistry;
	private ComponentLookup componentFactory;
	/**
	 * Supplies the frame's menu bar; refreshTitleMenu resolves it itself if it is still null.
	 */
	private ITitleMenu titleMenu;
	private ToolBarHolder toolBar;
	/**
	 * Tool of the second role; createIssuesTabs shows its presentation and addTool refreshes or
	 * resets it on every rebuild.
	 */
	private SheetTool issuesTool;
	private OlapConnectionHandler olapExplorerTool;

	private JFrame frame;
	private JPanel contentPanel;


	/**
	 * Set by parametrize from the role's VISIBLE property; initialize passes it to
	 * frame.setVisible.
	 */
	private boolean visible;
	private boolean olapEnabled;
	private boolean issuesEnabled;
	private boolean modelExplorerEnabled;
	private boolean simCockpitEnabled;
	/**
	 * Set by the enable setters and setExplorersShown; applyLayout rebuilds only while it is true
	 * and then clears it.
	 */
	private boolean layoutDirty;
	/**
	 * Whether the explorer and issues panes belong to the current layout; getLayoutMode derives
	 * the layout mode from these two flags.
	 */
	private boolean explorerShown;
	private boolean issuesShown;

	private boolean sideBarVisible;
	private boolean statusBarVisible;
	private boolean toolBarVisible;
	private boolean menuBarVisible;
	private boolean navigatorVisible;
	private boolean fullScreen;
	private boolean miniGuidanceVisible;
	private boolean arrowLabelsShown;
	private boolean annotationsShown;
	private boolean descriptionsShown;

	private IFileDialogue fileDialogue;

	private SheetTool modelExplorerTool;

	private SheetTool simCockpitExplorerTool;

	/** The pane last shown in the main area: the diagrams' or the cockpit's. */
	private SheetTool shownTool;

	/**
	 * Tab to select when createExplorerTabs rebuilds the explorer tabs; the enable setters and the
	 * tab change listener write it.
	 */
	private int selectedTabIndex;

	/** Explorer tabs; the selected index is restored when they are recreated **/

	private StyledTabbedPane explorerTabs;


	public ApplicationFrame(){
		super();
		// Registration right after super() means quit counts this frame among the open application
		// frames from the start.
		ApplicationFrameUtilities.registerFrame(this);

		sideBarVisible =  ModelerSettings.isSideBarVisible();
		statusBarVisible=  ModelerSettings.isStatusBarVisible();
		toolBarVisible = ModelerSettings.isToolBarVisible();
		menuBarVisible =  ModelerSettings.isMenuBarVisible();
		navigatorVisible = ModelerSettings.isNavigatorVisible();
		miniGuidanceVisible = ModelerSettings.isShowMiniGuidance();
		arrowLabelsShown = AppSettings.isToggleArrowLabels();
		annotationsShown = AppSettings.isEnableAnnotations();
		descriptionsShown = ModelerSettings.isDescriptionIcon();
		olapEnabled = ModelerSettings.isOlapExplorerEnabled();
		modelExplorerEnabled = ModelerSettings.isModelExplorerEnabled();
		// the issues pane and its menu tick (ScreenState) start from the navigator setting
		issuesEnabled =  ModelerSettings.isNavigatorVisible();
		// the cockpit explorer's toggle stores its state under "showSimcockpitExplorer"
		simCockpitEnabled = ModelerSettings.isShowSimcockpitExplorer();
	}


	/**
	 * try to open the window for the first time
	 */
	@Override
	public void initialize() {
		super.initialize();
		actionRegistry = (IActionRegistry) children.get("ActionRegistry");
		componentFactory = (ComponentLookup) children.get("ComponentFactory");

		olapExplorerTool = (OlapConnectionHandler) componentFactory.findTool("OlapExplorerTool");

		fileDialogue = (IFileDialogue) componentFactory.findComponent("FileDialogue");

		titleMenu =  (ITitleMenu) componentFactory.findComponent("TitleMenu");

		toolBar = (ToolBarHolder) componentFactory.findComponent("ToolBar");

		// toolRoles is read by position: index 0 is the main tool, index 1 the issues tool, and
		// addTool uses index 2 as the side-bar tool pane when more than two roles exist.
		String stroleIssues = (String) toolRoles.get(1);
		issuesTool = componentFactory.findTool(stroleIssues);

		modelExplorerTool = componentFactory.findTool("ModelExplorerTool");

		simCockpitExplorerTool = componentFactory.findTool("SimCockpitExplorerTool");

		String stroleMain = (String) toolRoles.get(0);

		// Here selectTool only sets activeTool; nothing is laid out yet.
		selectTool(stroleMain);
		logger.config(I18N.get("Errors").getString("ApplicationFrame.role_control_{0}_{1}", stroleMain, getCurrentTool().toString()));

		// The frame and content panel must exist before addTool, which returns at once while
		// contentPanel is null; addTool then builds the first layout with the selected tool.
		createFrame();
		addTool(activeTool);
		// The Mac integration is set up after the frame exists, because it receives this frame.
		configureMacApplication();
		// With the VISIBLE property starting with n, the frame is built but stays hidden.
		frame.setVisible(visible);
	}


	/**
	 * initializes the main Frame
	 */

	private void createFrame() {
		// Mac uses a plain JFrame and other systems a JModalFrame; the rest of the setup treats
		// both as JFrame.
		frame = AppUtils.isMac() ? new JFrame() : new JModalFrame();
		configureFrame(frame);
		contentPanel = new JPanel();
		configureContentPanel(contentPanel);
		// Size and location come from the stored bounds once the content pane is in place.
		restoreFrameBounds(frame);
	}




	private void configureFrame(JFrame frame) {
		// JOptionPane dialogs opened without a parent component use this frame as their root.
		JOptionPane.setRootFrame(frame);
		frame.setTitle(I18N.get("GUI").getString("ApplicationFrame.APP_TITLE"));
		frame.setJMenuBar(titleMenu.getMenuBar());
		frame.setMinimumSize(new Dimension(700, 500));
		URL iconURL = ResourceLoader.getResourceUrl("de/fenmedor/resources/images/fenmedor.gif");
		frame.setIconImage(Toolkit.getDefaultToolkit().getImage(iconURL));
		// With DO_NOTHING_ON_CLOSE the close button only reaches windowClosing, which calls quit,
		// so the window stays open when the quit action is cancelled.
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent evt) {
				logger.fine("window closed");
			}

			@Override
			public void windowClosing(WindowEvent e) {
				quit();
			}
		});

		frame.addComponentListener(new ComponentAdapter() {

			@Override
			public void componentResized(ComponentEvent e) {
				// Keeps the stored maximized flag in step with the frame: true whenever it is
				// maximized in both directions, false only when it was stored as true, so an
				// ordinary resize writes nothing.
				if (Frame.MAXIMIZED_BOTH == ApplicationFrame.this.frame.getExtendedState()) {
					ModelerSettings.setMaximized(true);

				} else if (ModelerSettings.isMaximized()) {
					ModelerSettings.setMaximized(false);
				}
				super.componentResized(e);
			}
		});

		// A frame stored as maximized opens maximized; the default look-and-feel decoration is
		// switched off first.
		if (ModelerSettings.isMaximized()) {
			JFrame.setDefaultLookAndFeelDecorated(false);
			frame.setExtendedState(Frame.MAXIMIZED_BOTH);
		}
	}


	private void configureContentPanel(JPanel contentPanel) {
		// The content panel field becomes the frame's content pane; BorderLayout lets addTool put
		// the tool bar NORTH and the main region in the center.
		frame.setContentPane(this.contentPanel);
		this.contentPanel.setLayout(new BorderLayout());
	}

	private void restoreFrameBounds(JFrame frame) {
		Rectangle2D fullBounds = ModelerSettings.getFrameBounds();
		// The stored bounds are doubles and the casts truncate; for example, a width of 1024.7
		// becomes 1024.
		frame.setSize((int) fullBounds.getWidth(), (int) fullBounds.getHeight());
		frame.setLocation((int) fullBounds.getX(), (int) fullBounds.getY());
	}

	/**
	 * Rebuilds the content panel: tool bar, the given tool and, depending on the
	 * layout mode, the explorer and issues panes.
	 */

	@Override
	public void addTool(SheetTool sheetTool) {
		// With no tool, or before initialize has created the content panel, the call does nothing.
		if( sheetTool == null || contentPanel == null )
			return;
		// Another pane in the main area: the outgoing one takes its tool bar away, the incoming
		// one puts its own up. In the project definition the tool pane holds the main area (see
		// below): no pane with a tool bar is shown there.
		boolean definition = sideBarVisible && toolRoles.size() > 2 && "Project_definition".equals(currentWorkstepName());
		SheetTool incoming = definition ? null : sheetTool;
		// The outgoing pane is reset and the incoming one refreshed only when they differ;
		// rebuilding with the same tool, as applyLayout does, touches neither.
		if( shownTool != incoming ){
			if( shownTool != null ) shownTool.reset();
			if( incoming != null ) incoming.refresh();
		}
		shownTool = incoming;

		// The panel is rebuilt from scratch on each call, so the split panes and explorer tabs are
		// new objects every time.
		contentPanel.removeAll();
		contentPanel.add(toolBar.getToolBar(), BorderLayout.NORTH);
		JComponent diagramTab =	sheetTool.getPresentation();
		// Initialize with minimal width, table top panel should growth
		diagramTab.setPreferredSize(new Dimension(600, 0));
		// The side bar: the tool pane (third role) right of the main tool. The project definition
		// shows no diagram: there the tool pane takes the whole region.
		if( definition ) {
			// In the project definition, the presentation fetched above is replaced by the tool
			// pane's, so the main tool is not displayed.
			diagramTab = componentFactory.findTool((String) toolRoles.get(2)).getPresentation();
		} else if( sideBarVisible && toolRoles.size() > 2 ) {
			JSplitPane sideBar = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, diagramTab, componentFactory.findTool((String) toolRoles.get(2)).getPresentation());
			configureSplitPane(sideBar);
			// The resize weight gives the diagram side the same share of extra space as its
			// divider share, so widening the window keeps the proportion.
			sideBar.setResizeWeight(getSideDividerLocation());
			// the split holds only the diagram region: its share is set once it is laid out
			javax.swing.SwingUtilities.invokeLater(() -> sideBar.setDividerLocation(getSideDividerLocation()));
			diagramTab = sideBar;
		}

		// Mode 0 shows the main region alone, 1 puts the explorer tabs to its left, 2 pairs it
		// with the issues tabs, and 3 nests the explorer split inside a split with the issues
		// tabs.
		int layoutMode = getLayoutMode();
		if( layoutMode == 0 ) {
					contentPanel.add(diagramTab);
		} else if( layoutMode == 1  ) {
			JSplitPane splitPane =  createSplitPane(JSplitPane.HORIZONTAL_SPLIT,createExplorerTabs(), diagramTab );
			contentPanel.add(splitPane );
		} else if( layoutMode == 2 ) {
			JSplitPane splitPane = createSplitPane(2,diagramTab, createIssuesTabs());
			contentPanel.add(splitPane );
		} else {
			JSplitPane splitPane = createSplitPane(
					2,
					createSplitPane(JSplitPane.HORIZONTAL_SPLIT, createExplorerTabs(), diagramTab ),
					createIssuesTabs()
					);
			contentPanel.add(splitPane );
		}

		// The issues tool is refreshed or reset on every rebuild, whether or not its pane is
		// shown.
		if( issuesEnabled ){
			issuesTool.refresh();
		} else {
			issuesTool.reset();
		}
		// validate lays out the new children at once, so the replaced components do not linger
		// until a later layout pass.
		contentPanel.validate();
	}

	/** The name of the work step shown now. */
	private String currentWorkstepName() {
		return ((ContextManager2) children.get("ContextManager")).getCurrentWorkstep().getName();
	}

	/**
	 * Project_definition always gives mode 0, whatever the flags; otherwise the two flags choose,
	 * for example explorerShown true with issuesShown false gives 1, and both true give 3.
	 */
	public int getLayoutMode() {
		String currentContext =  ((ContextManager2) children.get("ContextManager")).getCurrentWorkstep().getName();
		if(  "Project_definition".equals( currentContext)){
			return 0;
		} else if ( ! ( explorerShown || issuesShown ) ) {
			return 0;
		} else if ( explorerShown && ! issuesShown ) {
			return 1;
		} else if ( ! explorerShown && issuesShown ) {
			return 2;
		} else {
			return 3;
		}

	}




	/**
	 * The pane is built as HORIZONTAL_SPLIT whatever is passed; the orientation argument only
	 * picks which stored ratio places and records the divider, and any other value, such as the 2
	 * the issues splits pass, uses the issues ratio.
	 */
	private JSplitPane createSplitPane(final int orientation, JComponent pa, JComponent pb) {
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, pa, pb);
		configureSplitPane(splitPane);



		 // The panel width is captured once, and both the first divider and every later stored
		 // ratio are relative to it; with width 1000 and explorer ratio 0.25 the divider starts at
		 // 250, and dragging it to 300 stores 0.3.
		 final int width = contentPanel.getWidth();
		 int dividerPos;
		 if (orientation == JSplitPane.HORIZONTAL_SPLIT) {
				 dividerPos = (int) (ModelerSettings.getExplorerDividerRatio() * width);
			 } else {
				 dividerPos = (int) (ModelerSettings.getIssuesDividerRatio() * width);
			 }

			 splitPane.setDividerLocation(dividerPos);
			 // Store location when divider is moved; relative to panel width
			 splitPane.addPropertyChangeListener( "dividerLocation" , new PropertyChangeListener() {
				 public void propertyChange( PropertyChangeEvent pce) {
					 int pos = ( (Integer )pce.getNewValue()).intValue() ;
					 if(  orientation == JSplitPane.HORIZONTAL_SPLIT ){
						 ModelerSettings.setExplorerDividerRatio(pos / (double) width);
					 } else {
						 ModelerSettings.setIssuesDividerRatio(pos / (double)width);
					 }
			 }
			} );
		 return splitPane;
	}


	/**
	 * Dividers are five pixels wide with one-touch arrows; with continuous layout off, the sides
	 * are laid out again only when a drag ends.
	 */
	private void configureSplitPane(JSplitPane splitPane) {
		splitPane.setDividerSize(5);
		splitPane.setOneTouchExpandable(true);
		splitPane.setContinuousLayout(false);
	}

	/**
	 * Rebuilds the layout if a pane was switched on or off.
	 */
	public void applyLayout() {
		if (layoutDirty) {
			// the Simulation step keeps the cockpit it shows; the other steps show the diagrams
			boolean simulation = "Simulation".equals(currentWorkstepName());
			// Outside Simulation the active tool returns to the main area even if the cockpit was
			// shown there; in Simulation with no pane shown yet, the active tool is used.
			addTool(simulation && shownTool != null ? shownTool : activeTool);
		}
		// The flag is cleared even when nothing was rebuilt, so a second call with no setter in
		// between does nothing.
		layoutDirty = false;
	}

	public void setOlapExplorerEnabled(boolean t) {
		if(  olapEnabled != t ){
			olapEnabled = t;
			layoutDirty = true;
			// A change also recomputes explorerShown and issuesShown for the current work step.
			updatePaneFlagsForContext();
		}
		// An enabled OLAP explorer marks the layout dirty even without a change, so the next
		// applyLayout rebuilds the tabs with the index chosen below.
		if( olapEnabled ){
			layoutDirty = true;
		}

		// The index targets the OLAP tab: when the model explorer tab comes before it, as in
		// createExplorerTabs outside Simulation, the OLAP tab is at 1, otherwise at 0.
		if( ! olapEnabled ){
		 selectedTabIndex = 0;
	 	} else {
		 if( modelExplorerEnabled ){
			 selectedTabIndex = 1;
		 } else {
			 selectedTabIndex = 0;
		 }
	 }
	}


	public void setModelExplorerEnabled(boolean t) {
		if( this.modelExplorerEnabled != t ){
		 this.modelExplorerEnabled = t;
		 layoutDirty = true;
		 updatePaneFlagsForContext();
		}
		// Selection goes back to the first tab whether or not the flag changed.
		selectedTabIndex = 0;
	}

	public void setSimCockpitEnabled(boolean s) {
		if( this.simCockpitEnabled != s ){
		this.simCockpitEnabled = s;
		layoutDirty = true;
		updatePaneFlagsForContext();
		}
		selectedTabIndex	= 0;
	}


	public boolean isModelExplorerEnabled() {
		return modelExplorerEnabled;
	}

	public boolean isIssuesEnabled() {
		return issuesEnabled;
	}

	public void setIssuesEnabled(boolean t) {
		if(  issuesEnabled != t ){
			issuesEnabled = t;
			layoutDirty = true;
			updatePaneFlagsForContext();
		}
	}

	public void setExplorersShown( boolean explorerAvailable, boolean issuesAvailable ) {
		// Unlike updatePaneFlagsForContext, any of the three enabled explorers counts here,
		// whatever the work step, and the layout is marked dirty unconditionally.
		explorerShown =  explorerAvailable &&  ( modelExplorerEnabled || olapEnabled  || simCockpitEnabled);
		issuesShown = issuesAvailable && issuesEnabled;
		layoutDirty = true;
	}

	/**
	 * In Simulation only the cockpit explorer can be shown and the issues pane is hidden; in the
	 * other steps the model and OLAP explorers decide, and issues follow issuesEnabled.
	 */
	private void updatePaneFlagsForContext() {
		String currentContext =  ((ContextManager2) children.get("ContextManager")).getCurrentWorkstep().getName();
		if(  "Simulation".equals( currentContext)){
			issuesShown = false;
			explorerShown = simCockpitEnabled;
		} else { 
			issuesShown = issuesEnabled;
			explorerShown = modelExplorerEnabled  || olapEnabled;
		}
	}

	private JComponent createIssuesTabs() {
		// Each rebuild makes a fresh one-tab pane around the issues presentation; its listener
		// recolours the tab whenever the selection changes.
		final StyledTabbedPane issuesTabs = new StyledTabbedPane(false);
		issuesTabs.setTabPlacement(JTabbedPane.BOTTOM);
		issuesTabs.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
		issuesTabs.addTab(I18N.get("GUI").getString("Issues.TEXT"), issuesTool.getPresentation() );
		issuesTabs.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent e) {
				updateTabColors( issuesTabs);
			}
		});

		updateTabColors( issuesTabs);
		return issuesTabs;
	}

	/** Highlight the foreground of the selected tab **/
	protected void updateTabColors( JTabbedPane tabs) {
	// With no selection, where the index is -1, every tab becomes black.
	int selectedIndex = tabs.getSelectedIndex();
			 for( int i = 0; i <  tabs.getTabCount(); i++) {
			 	if( i == selectedIndex ) {
					tabs.setForegroundAt( i,Color.BLUE);
				} else {
					tabs.setForegroundAt( i,Color.BLACK);
				}
			 }
	 }



	/**
	 * A single shared instance lets createExplorerTabs detach it from the pane being replaced, so
	 * the old pane stops writing selectedTabIndex.
	 */
	private ChangeListener tabChangeListener = new ChangeListener() {

		public void stateChanged(ChangeEvent e) {
			updateTabColors( explorerTabs);
			selectedTabIndex =  explorerTabs.getSelectedIndex();

		}
	};

	private JComponent createExplorerTabs() {
			if( explorerTabs != null ){
				explorerTabs.removeChangeListener( tabChangeListener );
				explorerTabs = null;
			}
			 explorerTabs = new StyledTabbedPane(false);
			 explorerTabs.setTabPlacement(JTabbedPane.BOTTOM);
			 explorerTabs.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);

			 String currentContext =  ((ContextManager2) children.get("ContextManager")).getCurrentWorkstep().getName();
			 // Tabs come in the order model explorer, cockpit, OLAP; the model and OLAP tabs
			 // appear only in Causal_analysis and Quantification and the cockpit tab only in
			 // Simulation, so no more than two tabs exist at once.
			 if( modelExplorerEnabled && ( "Causal_analysis".equals( currentContext	)   || "Quantification".equals( currentContext	) 	) ){
				 String  label =  I18N.get("GUI").getString("ApplicationFrame.ModelExploreText");
				 explorerTabs.addTab( label, modelExplorerTool.getPresentation() );
			 }

			 if( simCockpitEnabled && "Simulation".equals( currentContext	)   ){
				 String  label =  I18N.get("GUI").getString("ApplicationFrame.SimcockpitExploreText");
				 explorerTabs.addTab( label, simCockpitExplorerTool.getPresentation() );
			 }

			 if( olapEnabled && ( "Causal_analysis".equals( currentContext	)   || "Quantification".equals( currentContext	) 	) ){
				 String  label =  I18N.get("GUI").getString("ApplicationFrame.OlapExploreText");
				 explorerTabs.addTab( label, olapExplorerTool.getPresentation() );
			}

			 // The selection, listener and colours are applied only when the stored index fits the
			 // new tab count; an index of 1 with a single tab leaves the default selection and
			 // attaches no listener.
			 if( 0 <= selectedTabIndex	&& selectedTabIndex < explorerTabs.getTabCount() ){
				 explorerTabs.setSelectedIndex( selectedTabIndex );
				 explorerTabs.addChangeListener( tabChangeListener );
				 updateTabColors( explorerTabs );
			 }

			return explorerTabs;

	}

	@Override
	public JComponent getPresentation() {
  return contentPanel;

  }


	public final JFrame getFrame() {
		return frame;
	}

	@Override
	public void addItemListener(ItemListener l) {
		// Item listeners cannot be attached to this pane; every call throws.
		throw new RuntimeException("Cannot add listener to AppFrame");
	}

	@Override
	public void removeItemListener(ItemListener l) {
		throw new RuntimeException("Cannot remove listener from AppFrame");
	}


	public void refreshTitleMenu() {
		// Before initialize has resolved the tool bar, the call does nothing.
		if( toolBar == null )
			return;

		toolBar.refreshToolBars();

		// The title menu is looked up again here when initialize has not yet resolved it.
		if (titleMenu == null) {
			titleMenu = (ITitleMenu) componentFactory.findComponent("TitleMenu");
		}
		titleMenu.refresh();
	}

	public String getTitle() {
		return "";
	}

	@Override
	public void selectTool(String role) {
		// When getTool or resolveTool yields null, the active tool stays as it is.
		SheetTool newTool = getTool(role);
		if (newTool != null) {

			SheetTool resolvedTool = resolveTool(newTool);
			if( resolvedTool == null )
				return;

			 // Reset and refresh run only on a real switch, not on the first selection and
			 // not when the same tool is selected again.
			 boolean toolChanged = ( activeTool != null && activeTool != resolvedTool );
			 if( toolChanged ){
				 activeTool.reset();
			 }


			 activeTool = resolvedTool;
			 // A tool that is itself a ToolScreen receives the same role; this method never calls
			 // addTool, which initialize runs after creating the frame.
			 if( activeTool instanceof ToolScreen ){
				 ((ToolScreen)activeTool).selectTool(role);
	 		}

			 if( toolChanged ){
				activeTool.refresh();
			 }
		}
	}

	@Override
	public void parametrize( Properties p ){
		super.parametrize(p);
		// The property key is this pane's role followed by .VISIBLE.
		visible =  readVisibleFlag(p, ".VISIBLE");
	}

	private final boolean readVisibleFlag(Properties p, String key){
		String str = (String) p.get(getRole() + key);

		// Only a value starting with n or N hides the frame: "no" and "Never" give false, while
		// "false", an empty value or a missing key give true.
		if( str != null && ( str.startsWith("n") || str.startsWith("N") ) ){
			return false;
		}
		return true;
	}


	public boolean quit(){
			logger.fine( "window closing" );

		 // The quit action does the asking; its quitOption value decides, and any value other than
		 // CANCEL_OPTION closes this frame and returns true.
		 IDecisiveAction action = actionRegistry.getAction("FileDialogue.quit");
		 action.actionPerformed(null);
		 if( ((Integer) action.getValue( "quitOption" )).intValue() != JOptionPane.CANCEL_OPTION ){
			 getFrame().dispose();
			 // The process exits only when the registry lists no frames, and the licence instance
			 // is removed first.
			 if( ApplicationFrameUtilities.getApplicationFrames().size()	 == 0 ){
				 LicenceChecker.removeInstance();
				System.exit(0);
			 }
				return true;
		 }
		 return false;
	}



	 public boolean isFullScreen(){
		 return fullScreen;
	 }

	 public void setFullScreen(boolean fullScreen){
		 this.fullScreen = fullScreen;
	 }

	 public boolean isMiniGuidanceVisible(){
		 return miniGuidanceVisible;
	 }

	 public void setMiniGuidanceVisible(boolean visible){
		 this.miniGuidanceVisible = visible;
	 }

	 public boolean isArrowLabelsShown(){
		 return arrowLabelsShown;
	 }

	 public void setArrowLabelsShown(boolean shown){
		 this.arrowLabelsShown = shown;
	 }

	 public boolean isAnnotationsShown(){
		 return annotationsShown;
	 }

	 public void setAnnotationsShown(boolean shown){
		 this.annotationsShown = shown;
	 }

	 public boolean isDescriptionsShown(){
		 return descriptionsShown;
	 }

	 public void setDescriptionsShown(boolean shown){
		 this.descriptionsShown = shown;
	 }

	 public boolean isStatusBarVisible(){
		 return statusBarVisible;
	 }

	 public void setStatusBarVisible(boolean visible){
		 this.statusBarVisible = visible;
	 }

	 public boolean isToolBarVisible(){
		 return toolBarVisible;
	 }

	 public void setToolbarVisible(boolean visible){
		 this.toolBarVisible = visible;
	 }

	 public boolean isMacMenuEnabled(){
		 return menuBarVisible;
	 }

	 public void setMacMenuEnabled(boolean visible){
		 this.menuBarVisible = visible;
	 }

	 public boolean isNavigatorVisible(){
		 return navigatorVisible;
	 }

	 public void setNavigatorVisible(boolean visible){
		 this.navigatorVisible = visible;
	 }

	 public boolean isSideBarVisible(){
		 return sideBarVisible;
	 }

	 public void setSideBarVisible(boolean visible){
		 this.sideBarVisible = visible;
	 }

	 // each entry is named as the setting the constructor reads it from
	 public String getPanelLayout(){
		 // Gives, for example, "sideBarVisible=true;navigatorVisible=false;statusBarVisible=true".
		 return "sideBarVisible=" + sideBarVisible + ";navigatorVisible=" + navigatorVisible
			 + ";statusBarVisible=" + statusBarVisible;
	 }

	 public String getToolbarLayout(){
		 return "toolBarVisible=" + toolBarVisible + ";menuBarVisible=" + menuBarVisible;
	 }

	 public String getViewOptions(){
		 return "showMiniGuidance=" + miniGuidanceVisible + ";toggleArrowLabels=" + arrowLabelsShown
			 + ";enableAnnotations=" + annotationsShown + ";descriptionIcon=" + descriptionsShown;
	 }

	 private void configureMacApplication(){
		// Runs only on a Mac with the mrj.version system property set.
		if( AppUtils.isMac() ){
			 if( System.getProperty("mrj.version") != null )
		     {
		        // Any failure while loading or calling the Mac class is ignored, and the frame
		        // runs without the Mac integration.
		        try {
		    		// The Mac class is loaded by name, so this class needs it neither to compile
		    		// nor to run; its static set method receives this frame, the action registry
		    		// and the file dialogue.
		    		Class x = Class.forName("de.fenmedor.mac.MacApplication");
					Method m = x.getMethod( "set",
							new Class[]{ de.fenmedor.gui.layout.IApplicationFrame.class,
									de.fenmedor.actions.IActionRegistry.class,
									de.fenmedor.IFileDialogue.class
								});

					m.invoke(null, new Object[]{this, actionRegistry, fileDialogue});
		        } catch (Exception ex) {

		        }
		     }
		}
	 }


}
