/*
 * Date formatter whose minimum and maximum are stored in the SpinnerDateModel rather than in the
 * formatter. The bound getters and setters read and write the model's start and end, so a limit
 * changed through either object is seen by both.
 */
package de.fenmedor.gui.swing;

import java.text.DateFormat;

import javax.swing.SpinnerDateModel;
import javax.swing.text.DateFormatter;

/**
 * Class <code>DateFormatterModel</code> is a support class for <code>DateEditor</code>.
 *
 */
class DateFormatterModel extends DateFormatter {
    private final SpinnerDateModel model;

    DateFormatterModel(SpinnerDateModel model, DateFormat format)
    {
        super(format);
        this.model = model;
    }

    @Override
    public void setMinimum(Comparable min) {
        model.setStart(min);
    }

    @Override
    public Comparable getMinimum() {
        return model.getStart();
    }

    @Override
    public void setMaximum(Comparable max) {
        model.setEnd(max);
    }

    @Override
    public Comparable getMaximum() {
        return model.getEnd();
    }
}
