/*
 * Keeps each icon of the program as a public static final field, each filled by Resources.getIcon
 * from its file name and grouped by model elements, diagram views, messages and sheets. Callers
 * read the fields directly; there is no lookup by name and no way to replace an icon at run time.
 */
package de.fenmedor.gui.layout;

import de.fenmedor.Resources;

import javax.swing.Icon;

/**
 * The icons of the model elements, the diagram views and the sheets, loaded once from
 * de/fenmedor/resources/icons. Each picture has one name.
 */
public final class Icons {

    // model elements
    public static final Icon SUBSYSTEM = Resources.getIcon("subsystem.png");
    /**
     * Fields are initialized in order when the class is first used, so touching any one icon loads
     * all of them; an unchecked exception from Resources.getIcon would fail the class
     * initialization and make every later access fail too.
     */
    public static final Icon PRODUCER = Resources.getIcon("producer.png");
    public static final Icon NONLEVEL_RESOURCE = Resources.getIcon("nonlevel_resource.png");
    public static final Icon MILESTONE = Resources.getIcon("milestone.png");
    public static final Icon RESOURCE = Resources.getIcon("resource.png");
    public static final Icon LEVEL = Resources.getIcon("level.png");
    public static final Icon AUXILIARY = Resources.getIcon("auxiliary.png");
    public static final Icon RATE = Resources.getIcon("rate.png");
    public static final Icon INPUT_SERIES = Resources.getIcon("input_series.png");
    public static final Icon INPUT_FORMULA = Resources.getIcon("input_formula.png");
    public static final Icon FACTOR = Resources.getIcon("factor.png");
    public static final Icon RELATION = Resources.getIcon("relation.png");
    public static final Icon DESCRIPTION = Resources.getIcon("description.png");
    /**
     * Whatever Resources.getIcon returns for a file is stored as it is and, the field being final,
     * never fetched again.
     */
    public static final Icon cldIcon = Resources.getIcon("cld.png");
    public static final Icon ANNOTATION_ICON = Resources.getIcon("annotation.png");
    public static final Icon EMPTY_ICON = Resources.getIcon("empty.png");
    public static final Icon SIM_COCKPIT = Resources.getIcon("sim_cockpit.png");
    public static final Icon olapReadIcon = Resources.getIcon("olap_read.png");
    public static final Icon olapWriteIcon = Resources.getIcon("olap_write.png");
    public static final Icon olapCubeIcon = Resources.getIcon("olap_cube.png");

    // diagram views
    public static final Icon labelIcon = Resources.getIcon("label.png");
    public static final Icon boxIcon = Resources.getIcon("box.png");
    public static final Icon altBoxIcon = Resources.getIcon("box_alt.png");
    public static final Icon toolBoxIcon = Resources.getIcon("box_tool.png");
    public static final Icon CELL_ICON = Resources.getIcon("cell.png");
    public static final Icon ROUNDED_CELL_ICON = Resources.getIcon("cell_rounded.png");
    public static final Icon VERTEX_ICON = Resources.getIcon("vertex.png");
    public static final Icon secondIcon = Resources.getIcon("vertex_second.png");
    public static final Icon altIcon = Resources.getIcon("vertex_alt.png");
    public static final Icon thirdIcon = Resources.getIcon("vertex_third.png");
    /**
     * An above and a below variant of the connection picture, kept as separate files.
     */
    public static final Icon connectIconAbove = Resources.getIcon("connect_above.png");
    public static final Icon connectIconBelow = Resources.getIcon("connect_below.png");

    // messages
    public static final Icon INFO = Resources.getIcon("info.png");
    public static final Icon WARNING = Resources.getIcon("warning.png");
    public static final Icon ERROR = Resources.getIcon("error.png");

    // sheets
    public static final Icon HEADER_SHOWN_ICON = Resources.getIcon("header_shown.png");
    public static final Icon HEADER_HIDDEN_ICON = Resources.getIcon("header_hidden.png");
    public static final Icon COLOR_CHOOSER = Resources.getIcon("color_chooser.png");
    public static final Icon DRAG_HANDLE = Resources.getIcon("drag_handle.png");
    public static final Icon RESIZE_GRIP = Resources.getIcon("resize_grip.png");
    public static final Icon spacer = Resources.getIcon("spacer.png");

    /**
     * Private: the class only holds constants and is never instantiated.
     */
    private Icons() {
    }
}
