package de.fenmedor.gui.controls;

import de.fenmedor.gui.swing.StyledComboBox;
import de.fenmedor.gui.tools.Zoomable;
import de.fenmedor.i18n.I18N;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * A component controller to switch over a set of predefined zoom factors.
 */
public class ZoomControl extends AbstractControl {
    /**
     * Selected in place of any text that does not parse as a zoom value.
     */
    private static final Integer defaultZoom = new Integer(100);
    private static final int[] zoomLevels = new int[] {
            50, 75, 100, 150, 200
    };

    /**
    * The presentation part of this control.
    */
    private final JComboBox zoomBox;

    /**
     * The model part of this control.
     */
    private DefaultComboBoxModel zoomModel;
    /**
     * The abstract part of this control.
     */
    private Zoomable zoomable;
    /**
     * The textual zoom values for our combobox.
     */
    private final String[] zoomItems;
    /**
     * The minimum allowed zoom stock.
     */
    private final int minZoom;
    /**
     * The maximum allowed zoom stock.
     */
    private final int maxZoom;

    public ZoomControl() {
        // Allows zooms from 1 % to 200 %; values outside are clipped to this range.
        this(1, 200);
    }

    /**
     * Instantiates this zoom control with default values of 5 zoom levels,
     * 100% by default.
     *
     * @param minZoom initial minimum zoom level in percent.
     * @param maxZoom initial maximum zoom level in percent.
     */
    public ZoomControl(int minZoom, int maxZoom) {
        super();
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        // Must run before createZoomBox, which fills the combo box from zoomItems.
        zoomItems = createZoomItems();
        zoomBox = createZoomBox();
    }

    /**
     * Stocks up the zoom drop down box with values.
     * @return string array for gui.
     */
    private String[] createZoomItems() {
        final int length = zoomLevels.length;
        final String[] items = new String[length];
        for (int i = 0; i < length; i++) {
            items[i] = zoomToZoomItem(new Integer(zoomLevels[i]));
        }
        return items;
    }

    /**
     * Creates the zoom picker and an action listener whose action is
     * to set the zoom level to the view.
     *
     * @return gui zoom box
     */
    private JComboBox createZoomBox() {
        final JComboBox box = new StyledComboBox(zoomItems);
        // The height follows the font size and the width is three times that. A 12 pt font gives a
        // 72 x 24 box.
        final int size = box.getFont().getSize() + 12;
        final Dimension dimension = new Dimension(3 * size, size);
        box.setMinimumSize(dimension);
        box.setMaximumSize(dimension);
        box.setPreferredSize(dimension);
        box.setToolTipText(I18N.get("GUI").getString("ZoomControl.zoom"));
        // Converts the selected text back to a percentage and applies it to the zoomable.
        box.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    final String selectedItem = (String) zoomModel.getSelectedItem();
                    writeProperty(zoomItemToZoom(selectedItem));
                }
            });
        // Editable, so users can type any percentage; the model's setSelectedItem normalises typed
        // text.
        box.setEditable(true);
        box.setEnabled(true);
        return box;
    }

    /**
     * Resets and sets the zoom level of the view.
     *
     * @param zoom new zoom level
     */
    private void writeProperty(Integer zoom) {
        if (zoomable != null && zoom != null) {
            // Converts the percentage to a factor, so 150 becomes 1.5. The zoom is reset first so
            // the factor is absolute, not added to the current zoom.
            final float factor = zoom.floatValue() / 100.0f;
            zoomable.resetZoom();
            zoomable.changeZoomBy(factor);
        }
    }

    /**
     * Returns the model part.
     *
     * @return model part.
     */
    public Object getAbstraction() {
        return zoomable;
    }

    /**
     * Sets the model part, recreates the drop down together with the values
     * and refreshes the view.
     *
     * @param abstraction new model part.
     */
    public void setAbstraction(Object abstraction) {
        if (abstraction != zoomable) {
            zoomable = (Zoomable) abstraction;
            // A new model is built per abstraction; entries typed for an earlier one are not
            // carried over.
            zoomModel = new DefaultComboBoxModel(zoomItems) {
                        @Override
                        public void setSelectedItem(Object item) {
                            // Every selection, typed or picked, is turned into a clipped entry
                            // such as "150 %". Anything else falls back to the default of 100.
                            boolean invalid = true;
                            if (item instanceof String) {
                                final String s = (String) item;
                                final Integer zoom = zoomItemToZoom(s);
                                // zoomItemToZoom returns 0 rather than null for text it cannot
                                // parse, so clip raises such text to minZoom.
                                if (zoom != null) {
                                    super.setSelectedItem(generateZoomItem(this, zoom));
                                    invalid = false;
                                }
                            }
                            if (invalid) {
                                super.setSelectedItem(generateZoomItem(this, defaultZoom));
                            }
                        }
                    };
            zoomBox.setModel(zoomModel);
            // Index 2 of the preset levels is "100 %".
            zoomBox.setSelectedIndex(2);
        }
        refresh(null);
    }

    /**
     * Returns gui segment.
     *
     * @return gui segment.
     */
    public JComponent getPresentation() {
        return zoomBox;
    }

    /**
     * Removes model part.
     */
    public void dispose() {
        setAbstraction(null);
    }

    /**
     * Updates the view with the zoom factor of the view.
     *
     * @param object Ignored parameter.
     */
    public void refresh(Object object) {
        if (zoomable != null) {
            // The cast truncates, so a factor of 1.255 shows as 125.
            final int zoom = (int) (zoomable.getZoomFactor() * 100);
            final Integer zoomValue = new Integer(zoom);
            final String item = generateZoomItem(zoomModel, zoomValue);
            zoomModel.setSelectedItem(item);
        }
        zoomBox.revalidate();
        zoomBox.repaint();
    }

    /**
     * Parses the zooming value out of a string.
     *
     * @param item string to be fetched
     * @return zoom level in percent or <code>0</code> if no parseable value
     *         could be found.
     */
    private Integer zoomItemToZoom(String item) {
        Integer zoom;
        String s;
        try {
            // Takes the text before the first '%', so "150 %" gives "150 ". Text that is empty or
            // only '%' has no token.
            s = new StringTokenizer(item, "%").nextToken();
            if (s == null) {
                return 0;
            }
            s = s.trim();
        } catch (NoSuchElementException e) {
            return 0;
        }
        try {
            // Non-numeric text such as "abc" gives 0.
            zoom = new Integer(s);
        } catch (NumberFormatException e) {
            zoom = 0;
        }
        return zoom;
    }

    /**
     * Bundles up the values of zoom and writes it together with some GUI
     * magic to an string.
     *
     * @param zoom zoom level to be processed.
     * @return textual representation of the zoom level.
     */
    private String zoomToZoomItem(Integer zoom) {
        // With maxZoom 200, a zoom of 300 becomes "200 %". The space before '%' matches the preset
        // entries.
        final Integer clipped = clip(zoom);
        final StringBuilder sb = new StringBuilder();
        sb.append(clipped.toString());
        sb.append(' ');
        sb.append('%');
        return sb.toString();
    }

    /**
     * Generates an appropriate zoom item for a textual representation
     * of a zoom level.
     *
     * @param model model where to append new values.
     * @param zoom  zoom level to be appended and made ready.
     * @return prepared string representation of the zoom level.
     */
    private String generateZoomItem(DefaultComboBoxModel model, Integer zoom) {
        String s;
        final Integer clipped = clip(zoom);
        if (model != null) {
            final int size = model.getSize();
            for (int i = 0; i < size; i++) {
                s = (String) model.getElementAt(i);
                final Integer zoom2 = zoomItemToZoom(s);
                // Compares numbers, not strings, so a typed "150%" matches the existing "150 %"
                // entry instead of adding a duplicate.
                if (clipped.intValue() == zoom2.intValue()) {
                    return s;
                }
            }
        }
        s = zoomToZoomItem(clipped);
        if (model != null) {
            // Values not in the list are appended, so the list grows with each new typed zoom.
            model.addElement(s);
        }
        return s;
    }

    /**
     * Returns the input zoom factor in a limited range.
     *
     * @param zoom zoom factor.
     * @return the zoom factor clipped to the allowed range.
     */
    private Integer clip(Integer zoom) {
        // Inclusive bounds; a zoom equal to minZoom or maxZoom is returned unchanged.
        final int intValue = zoom.intValue();
        if (intValue > maxZoom) {
            return new Integer(maxZoom);
        } else if (intValue < minZoom) {
            return new Integer(minZoom);
        } else {
            return zoom;
        }
    }
}
