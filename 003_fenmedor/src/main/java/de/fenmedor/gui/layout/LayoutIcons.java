package de.fenmedor.gui.layout;

import de.fenmedor.Resources;

import javax.swing.Icon;

/**
 * Icons of the explorers and charts under the names they use; the pictures are those of
 * {@link Icons}.
 */
public final class LayoutIcons {

    public static final Icon subsystemIcon = Icons.SUBSYSTEM;
    public static final Icon SUBSYSTEM_ICON = Icons.SUBSYSTEM;
    public static final Icon level = Icons.LEVEL;
    public static final Icon auxiliary = Icons.AUXILIARY;
    public static final Icon rate = Icons.RATE;
    public static final Icon inputSeries = Icons.INPUT_SERIES;
    public static final Icon inputFormula = Icons.INPUT_FORMULA;
    public static final Icon defaultIcon = Icons.DEFAULT;
    public static final Icon resizeIcon = Icons.RESIZE_GRIP;
    public static final Icon olapWriteIcon = Icons.olapWriteIcon;
    public static final Icon olapCubeIcon = Resources.getIcon("olap_cube.png");

    private LayoutIcons() {
    }
}
