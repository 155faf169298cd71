/*
 * Component that turns factor formula text into Term trees. parseFormula rewrites dates, runs the
 * generated FormulaParser over the text's bytes and attaches the factor to the result.
 * compileFactor stores the term on the factor inside an undoable edit. formulaListener triggers it
 * when a factor's "formulaText" property changes, and FormulaProjectListener triggers it in bulk
 * when a project is set. The static block precompiles the grammar's TOKEN_PATTERNS for both the
 * gnu.regexp and java.util.regex engines.
 */
package de.fenmedor.methods.term;

import de.fenmedor.AbstractComponent;
import de.fenmedor.LicenceStatus;
import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.ComponentLookup;
import de.fenmedor.methods.term.grammar.FormulaParseException;
import de.fenmedor.methods.term.grammar.FormulaParser;
import de.fenmedor.methods.term.grammar.ParseException2;
import de.fenmedor.methods.term.grammar.Token;
import de.fenmedor.methods.term.support.TermDescriptionFactory;
import de.fenmedor.model.ContextListener;
import de.fenmedor.model.ContextManager2;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Producer;
import de.fenmedor.model.util.AggregateUtilities;
import de.fenmedor.undo.UndoTransaction;

import gnu.regexp.RE;
import gnu.regexp.REException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormulaParsing extends AbstractComponent implements FormulaGrammar {

    /**
     * Logger for this class
     */
    Logger logger = Logger.getLogger(this.getClass().getPackage().getName());
    /**
     * The rewriter keeps no fields, so one instance serves every parse.
     */
    private final DateRewriter dateRewriter = new DateRewriter();
    private TermDescriptionFactory termSupport;
    /**
     * Set to true by FormulaProjectListener's background thread while a whole project compiles;
     * isStrict reports it.
     */
    boolean compiling = false;
    /**
     * Project listener which looks for new projects
     */
    private ContextListener projectListener = new FormulaProjectListener(this);
    /**
     * Registered by FormulaProjectListener on the current project's storage. Only "formulaText"
     * changes recompile, and only for Factor sources; Producer sources are ignored.
     */
    PropertyChangeListener formulaListener = new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if ("formulaText".equals(evt.getPropertyName())) {
                Element2 f = (Element2) evt.getSource();
                if (f instanceof Factor) {
                    compileFactor((Factor) evt.getSource());
                } else if (f instanceof Producer) {
                }
            }
        }
    };
    // grammar patterns, precompiled once for both regex engines
    private static RE[] compiledPatterns = new RE[TOKEN_PATTERNS.length];
    /**
     * Each Matcher is created over an empty string, so it must be reset with real input before
     * use, and its state is shared statically.
     */
    private static Matcher[] patternMatchers;

    static {
        // A pattern that fails to compile is logged and leaves a null slot, while the remaining
        // patterns still compile.
        for (int i = 0; i < TOKEN_PATTERNS.length; i++) {
            try {
                compiledPatterns[i] = new RE(TOKEN_PATTERNS[i]);
            } catch (REException ex) {
                Logger.getLogger(FormulaGrammar.class.getPackage().getName())
                        .log(Level.SEVERE, I18N.get("Errors").getString("FormulaParsing.initialize_error"), ex);
            }
        }
        patternMatchers = new Matcher[TOKEN_PATTERNS.length];
        for (int i = 0; i < TOKEN_PATTERNS.length; i++) {
            // No catch here: an invalid pattern throws PatternSyntaxException and fails class
            // initialization.
            patternMatchers[i] = Pattern.compile(TOKEN_PATTERNS[i]).matcher("");
        }
    }

    public FormulaParsing() {
        // The parser is registered with AggregateUtilities only when a licence is present.
        if (LicenceStatus.isLicenced()) {
            AggregateUtilities.initFormulaParser(this);
        }
    }

    @Override
    public void initialize() {
        ((ContextManager2) ((ComponentLookup) children.get("ComponentFactory"))
                .findComponent("ContextManager")).addContextListener(projectListener);
        // termSupport is created only here, so getLookup returns null until initialize has run.
        termSupport = new TermDescriptionFactory();
    }

    public TermDescriptionFactory getLookup() {
        return termSupport;
    }

    public Term parseFormula(Factor f, String formula) throws FormulaParseException {
        if (formula == null) {
            throw new FormulaParseException("Got <null> argument");
        }
        // Dates are rewritten first so the parser sees either numeric values or bracketed date
        // text.
        formula = dateRewriter.rewriteDates(formula);
        // getBytes() uses the platform default charset.
        ByteArrayInputStream bais = new ByteArrayInputStream(formula.getBytes());
        FormulaParser parser = new FormulaParser(bais);
        parser.factor = f;
        try {
            Term t = parser.parseExpression();
            Token rest = parser.getNextToken();
            // A non-empty next token means input remained after the expression; that yields an
            // ErrorTerm instead of an exception.
            if (rest.toString().length() > 0) {
                t = new ErrorTerm(I18N.get("Errors").getString(
                        "ErrorTerm.wrongCharSequence_{0}",
                        rest.toString()));
            }
            // The factor is attached to every returned term, including an ErrorTerm.
            t.setFactor(f);
            return t;
        } catch (ParseException2 ex) {
            throw new FormulaParseException(ex.getMessage());
        }
    }

    public boolean isStrict() {
        return compiling;
    }

    void compileFactor(final Factor f) {
        // && binds tighter than ||, so a manual formula is parsed when the factor is an input of a
        // type other than "rate", or when its type is not "level". For example, a non-input
        // "level" factor is skipped, while a "rate" factor is parsed.
        boolean parse = "manual".equals(f.getFormulaType())
                && (f.isInput() && !"rate".equals(f.getType()) || !"level".equals(f.getType()));
        if (!parse) {
            return;
        }
        final String formula = f.getFormulaText();
        Term term = null;
        try {
            term = parseFormula(f, formula);
        } catch (FormulaParseException ex) {
            // A parse failure still leaves the factor with a term, carrying the error message.
            term = new ErrorTerm(ex.getLocalizedMessage());
        }
        final UndoTransaction transaction = f.getStorage()
                .createEdit("compileFactorTerms", true);
        try {
            f.setTerm(term);
        } catch (Exception ex) {
            // A failing setTerm aborts the edit; end runs in every case.
            transaction.abort(ex, "compileFactorTerms");
        } finally {
            transaction.end();
        }
    }
}
