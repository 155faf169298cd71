package de.fenmedor.gui.controls;

/**
 * Validator of a factor value bound by a {@link BeanControl}: the {@link AbstractionHolder} a
 * control hands the factor to.
 */
public interface ValueModel extends AbstractionHolder {

    Object getTypeName();

    void setFactor(Object factor);

    /**
     * The AbstractionHolder pair maps onto getTypeName and setFactor, so implementors supply only
     * those two.
     */
    default Object getAbstraction() {
        return getTypeName();
    }

    default void setAbstraction(Object abstraction) {
        setFactor(abstraction);
    }
}
