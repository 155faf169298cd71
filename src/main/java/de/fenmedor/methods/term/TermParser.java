package de.fenmedor.methods.term;

import de.fenmedor.DiagramProvider;
import de.fenmedor.methods.term.grammar.FormulaParseException;
import de.fenmedor.methods.term.support.TermDescriptorFactory;
import de.fenmedor.model.elems.Factor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public interface TermParser extends DiagramProvider {

    /**
     * Time unit names known to the parser, from smallest to largest.
     */
    public static final List timeUnitNames = new ArrayList(Arrays.asList(new String[] {
            "seconds", "minutes", "hours", "days", "weeks", "months", "quarters", "halfyears", "years", }));

    /**
     * Regular expressions for the token kinds of the term syntax.
     */
    public static final String[] tokenPatterns = new String[] {
            "\\[([^\\[\\]]*)\\]", // IDENTIFIER
            "[\\(\\),]", // PUNCTUATION
            "[\\*\\/\\%]", // PRODUCTION_OPERATOR
            "[\\+\\-]", // SUM_OPERATOR
            "[0-9]*\\.[0-9]+[Ee][+-]?[0-9]+|[0-9]+[Ee][+-]?[0-9]+|[0-9]*\\.[0-9]+|[0-9]+", // NUMBER
            // including abbreviated double format like 1e-5 or .12345
            "[a-zA-Z][a-zA-Z0-9]*", // FUNCTION_NAME
            "\\{([^\\[\\]]*)\\}", // STRING
            "\\s+", // WHITESPACE
            "(<=|>=|>|<|==|<>|!=|~=)", // EQUATION
            "\\^", // POWER_OPERATOR
    };

    public abstract Term parse(Factor factor, String text) throws FormulaParseException;

    public boolean isValid();

    public abstract TermDescriptorFactory getSupport();
}
