/*
 * Builds a form panel for editing a Transformation. The panel holds a shift number field, an
 * exceptFirst checkbox, a weekday logic table, an exception series table with CSV or XLS import,
 * author, date and description fields, and an optional keep-copy checkbox. The constructor creates
 * the sub-controls before laying them out, so the copy checkbox must exist before
 * createPresentation runs. setAbstraction binds each sub-control to the new transformation, fills
 * in a missing author and date, registers this control as a property listener and refreshes. From
 * then on every property change calls refresh(null), which enables the logic table and import
 * button only for day-based models.
 */
package de.fenmedor.gui.tools.chart.data;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.fenmedor.actions.AbstractDecisiveAction;
import de.fenmedor.actions.IDecisiveAction;
import de.fenmedor.gui.ScreenState2;
import de.fenmedor.gui.controls.AbstractControl;
import de.fenmedor.gui.controls.BeanControl;
import de.fenmedor.gui.controls.CheckBoxControl;
import de.fenmedor.gui.controls.TableControl;
import de.fenmedor.gui.layout.NumberField;
import de.fenmedor.gui.swing.DecisiveCheckBox;
import de.fenmedor.gui.swing.DecisiveTextArea;
import de.fenmedor.gui.swing.DecisiveLabel;
import de.fenmedor.gui.swing.HeaderTooltipTable;
import de.fenmedor.gui.swing.PlaceholderTextField;
import de.fenmedor.gui.swing.StyledButton;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.importer.SeriesImportLauncher;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Transformation;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.undo.UndoTransaction;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * Edits the shift logic, the exceptions and the descriptive data of a {@link Transformation}.
 */
public class TransformationEditControl extends AbstractControl implements PropertyChangeListener {
    private ScreenState2 screenState;
    private Transformation transformation;
    /**
     * Exception series of the bound transformation, set in setAbstraction; it is the target of
     * file imports and is null until a transformation is bound.
     */
    private ChartData exceptions;
    private JComponent presentation;
    private BeanControl shiftControl;
    private BeanControl exceptFirstControl;
    private TableControl exceptionTable;
    private HeaderTooltipTable logicTable;
    private StyledButton importButton;
    private BeanControl authorControl;
    private BeanControl dateControl;
    private BeanControl descriptionControl;
    /**
     * Created only when the constructor is asked to show it, so every use checks it for null.
     */
    private DecisiveCheckBox copyCheckBox;

    /**
     * Both import actions pass a file type key to importValues; their menu labels are set each
     * time the popup opens.
     */
    private IDecisiveAction csvAction = new AbstractDecisiveAction() {
        @Override
        public void actionPerformed(ActionEvent ev) {
            importValues("csv", ev);
        }
    };
    private IDecisiveAction xlsAction = new AbstractDecisiveAction() {
        @Override
        public void actionPerformed(ActionEvent ev) {
            importValues("xls", ev);
        }
    };

    public TransformationEditControl(ScreenState2 screenState) {
        this(screenState, false);
    }

    public TransformationEditControl(ScreenState2 screenState, boolean showCopyCheckbox) {
        this.screenState = screenState;
        // shiftControl and exceptFirstControl get a null parent and are handed the transformation
        // directly in setAbstraction. The author, date and description controls take this control
        // as parent and reach the transformation through the abstraction property path, which
        // resolves via getAbstraction.
        shiftControl = new BeanControl(null, "shift", new NumberField(screenState), "text", screenState);
        String exclude = I18N.get("GUI").getString("TransformationEditControl.exclude");
        exceptFirstControl = new CheckBoxControl(null, "exceptFirst", exclude);
        exceptionTable = new TableControl(screenState, false);
        logicTable = new HeaderTooltipTable();

        dateControl = new BeanControl(this, "abstraction.dateAsString", new PlaceholderTextField(17, screenState), "text");
        authorControl = new BeanControl(this, "abstraction.author", new PlaceholderTextField(15, screenState), "text");
        descriptionControl = new BeanControl(this, "abstraction.description", new DecisiveTextArea(8, 15, screenState), "text");

        // Must run before createPresentation, which places the checkbox only if it already exists.
        if (showCopyCheckbox)
            createCopyCheckBox();

        presentation = createPresentation();
    }

    private void createCopyCheckBox() {
        copyCheckBox = new DecisiveCheckBox();
        copyCheckBox.setText(I18N.get("GUI").getString("TransformationEditControl.keepOriginalValue"));
        // In the constructor transformation is still null, so the initial selection is applied
        // later by setAbstraction.
        if (transformation != null)
            copyCheckBox.setSelected(transformation.getCopy());
        copyCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                if (transformation != null)
                    transformation.setCopy(copyCheckBox.isSelected());
            }
        });
    }

    private JComponent createPresentation() {
        final String SMALL = "3dlu";
        final String BIG = "9dlu";
        final String LARGE = "14dlu";
        // Column 1 holds shift, weekday logic and the checkboxes, column 3 holds the exceptions
        // and the import line, and column 5 holds author, date and description; columns 2 and 4
        // are spacers. Labels sit in rows 1, 5 and 9 and their fields in rows 3, 7 and 11, while
        // rows 14 and 15 hold the checkboxes and the import line.
        String columns = "110dlu, 10dlu, 135dlu, 10dlu, 148dlu";
        String rows = BIG + ", " + SMALL + ", " + LARGE + ", 10dlu, " + BIG +
            ", " + SMALL + ", " + LARGE + ", 10dlu, " + BIG +
            ", " + SMALL + ", 85dlu, " + SMALL + ", 10dlu" +
            ", 20dlu, 15dlu, 20dlu";

        FormLayout layout = new FormLayout(columns, rows);
        CellConstraints cc = new CellConstraints();
        PanelBuilder builder = new PanelBuilder(layout);
        builder.setDefaultDialogBorder();
        builder.add(new DecisiveLabel(I18N.get("GUI").getString("TransformationEditControl.shift"), 2), cc.xy(1, 1));
        builder.add(shiftControl.getPresentation(), cc.xy(1, 3));

        builder.add(exceptFirstControl.getPresentation(), cc.xy(1, 14));
        if (copyCheckBox != null)
            builder.add(copyCheckBox, cc.xy(1, 15));

        builder.add(new DecisiveLabel(I18N.get("GUI").getString("TransformationEditControl.logic"), 2), cc.xy(1, 5));
        // The logic table spans rows 7 to 11, and the exception table below spans rows 3 to 11.
        builder.add(logicTable, cc.xywh(1, 7, 1, 5));

        builder.add(new DecisiveLabel(I18N.get("GUI").getString("TransformationEditControl.exception"), 2), cc.xy(3, 1));
        builder.add(exceptionTable.getPresentation(), cc.xywh(3, 3, 1, 9));

        Box importLine = new Box(BoxLayout.X_AXIS);
        importLine.setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));
        importButton = new StyledButton(I18N.get("GUI").getString("RBPControl.fileImportbutton"));
        // The popup is rebuilt on every click and shown at the click position.
        importButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent ev) {
                JPopupMenu menu = new JPopupMenu();
                csvAction.setName(I18N.get("GUI").getString("CSVData.officialName"));
                xlsAction.setName(I18N.get("GUI").getString("XLSData.officialName"));
                menu.add(csvAction.asMenuItem());
                menu.add(xlsAction.asMenuItem());
                menu.show(ev.getComponent(), ev.getX(), ev.getY());
            }
        });

        importLine.add(new DecisiveLabel(I18N.get("GUI").getString("RBPControl.importLabel")));
        importLine.add(Box.createHorizontalStrut(5));
        importLine.add(importButton);
        builder.add(importLine, cc.xywh(3, 14, 1, 1));

        builder.add(new DecisiveLabel(I18N.get("GUI").getString("TransformationEditControl.author.label")), cc.xy(5, 1));
        builder.add(authorControl.getPresentation(), cc.xy(5, 3));
        builder.add(new DecisiveLabel(I18N.get("GUI").getString("TransformationEditControl.date.label")), cc.xy(5, 5));
        // The date is shown read-only; setAbstraction supplies a default when none is set.
        dateControl.getPresentation().setEnabled(false);
        builder.add(dateControl.getPresentation(), cc.xy(5, 7));
        builder.add(new DecisiveLabel(I18N.get("GUI").getString("TransformationEditControl.description.label")), cc.xy(5, 9));
        builder.add(descriptionControl.getPresentation(), cc.xy(5, 11));

        return builder.getPanel();
    }

    public Object getAbstraction() {
        return transformation;
    }

    /**
     * Detaches from the previous transformation first, so only the bound transformation notifies
     * this control.
     */
    public void setAbstraction(Object abstraction) {
        if (transformation != null)
            transformation.removePropertyChangeListener(this);
        transformation = (Transformation) abstraction;
        
        if (copyCheckBox != null && transformation != null)
            copyCheckBox.setSelected(transformation.getCopy());

        // first visual stuff
        if (transformation != null) {
            ShiftLogicTableModel shiftModel = new ShiftLogicTableModel(this, transformation);
            logicTable.setModel(shiftModel);
        } else
            logicTable.setModel(new DefaultTableModel());
        shiftControl.setAbstraction(transformation);
        exceptFirstControl.setAbstraction(transformation);

        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
        renderer.setHorizontalAlignment(SwingConstants.RIGHT);
        // Needs the ShiftLogicTableModel to be installed, because the empty DefaultTableModel has
        // no column 0; it right-aligns the weekday names.
        if (transformation != null)
            logicTable.getColumnModel().getColumn(0).setCellRenderer(renderer);

        // The author and date defaults are written inside one undo transaction. If any step
        // throws, the transaction is rolled back, and finally ends it in both cases.
        if (transformation != null) {
            UndoStorage us = transformation.getStorage();
            String structureChange = "setAbstraction";
            UndoTransaction transaction = us.createEdit(structureChange, true);
            try {
                exceptions = transformation.getExceptions();
                // A new ValueTableModel registers itself as a listener on the exception series, so
                // the exception table follows later changes to the series.
                ValueTableModel tableModel = new ValueTableModel(exceptions);
                exceptionTable.setAbstraction(tableModel);

                String author = transformation.getAuthor();
                // A null, empty or whitespace-only author is replaced by the user.name system
                // property.
                if (author == null || author.trim().length() == 0) {
                    transformation.setAuthor(System.getProperty("user.name"));
                }
                // A date string of "0" counts as unset and is replaced by the current time.
                if ("0".equals(transformation.getDate())) {
                    transformation.setDateAsDate(new Date());
                }
                
            } catch (Exception ex) {
                transaction.rollback(ex, structureChange);
            } finally {
                transaction.end();
            }
        }
        // The listener is added only after the defaults are written, so those writes do not reach
        // propertyChange; refresh then runs once explicitly.
        if (transformation != null)
            transformation.addPropertyChangeListener(this);
        refresh();
    }

    private void importValues(String type, ActionEvent ev) {
        // After the import, the series is cast to Element2 and given the transformation as its
        // parent, then the view is refreshed.
        SeriesImportLauncher.launch(exceptions, type, screenState, ev);
        ((Element2) exceptions).setParent(transformation);
        refresh();
    }

    public JComponent getPresentation() {
        return presentation;
    }

    public void dispose() {
        // setAbstraction(null) removes the property listener and empties the logic table, so
        // transformation is null from here on.
        setAbstraction(null); // detaches this control from the transformation

        shiftControl.dispose();
        authorControl.dispose();
        dateControl.dispose();
        descriptionControl.dispose();
        
        if (transformation != null)
            transformation.removePropertyChangeListener(this);            

    }

    public void refresh(Object any) {
        // The logic table and import button are enabled only when the scenario model's time unit
        // is exactly days.
        boolean b = "days".equals(screenState.getModel().getScenario().getModel().getTimeUnit());
        logicTable.setEnabled(b);
        importButton.setEnabled(b);
        // The bean fields are refreshed only while a transformation is bound.
        if (transformation != null) {
            dateControl.refresh();
            authorControl.refresh();
            descriptionControl.refresh();
        }
    }

    public void propertyChange(PropertyChangeEvent ev) {
        refresh(null);
    }

}
