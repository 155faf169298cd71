package de.fenmedor.methods.term.grammar;

import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.term.AbstractTerm;
import de.fenmedor.methods.term.ConstTerm;
import de.fenmedor.methods.term.DynamicalCoefficientTerm;
import de.fenmedor.methods.term.Term;
import de.fenmedor.methods.term.TermFactory;
import de.fenmedor.methods.term.VariableTerm;
import de.fenmedor.model.elems.Factor;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Parser of the formula language. From lowest to highest precedence: "or", "and", the comparisons
 * (&lt; &lt;= &gt; &gt;= == &lt;&gt;), "+" and "-", "*" "/" and "%", the sign, and "^" (right
 * associative). Operands are numbers, variables in brackets ([name]), a producer's coefficients
 * in the resource matrix ({resource#producer}), functions called by name
 * (name(arg, ...)), names without arguments (e.g. time units) and bracketed expressions. Function
 * and operator names are resolved through {@link TermFactory}.
 */
public class FormulaParser implements ParserConstants {

  /** the factor whose formula is parsed; handed to every term */
  public Factor factor;

  private final CharStream stream;

  private final TermTokenManager tokenSource;

  /** the next token, read but not yet consumed */
  private Token lookahead;

  /**
   * Reads the whole input now. Set factor before parsing, since every created term receives it.
   */
  public FormulaParser(InputStream in) {
    stream = new CharStream(in);
    tokenSource = new TermTokenManager(stream);
  }

  /**
   * Consumes and returns the next token.
   */
  public Token getNextToken() {
    Token t = peek();
    lookahead = null;
    return t;
  }

  private Token peek() {
    if (lookahead == null) {
      lookahead = tokenSource.nextToken();
      // Offsets count from 1. column gets the same value, so it counts across lines, not within
      // one.
      lookahead.offset = stream.getBeginOffset() + 1;
      lookahead.column = lookahead.offset;
      // A null image gives length 0.
      lookahead.length = lookahead.image == null ? 0 : lookahead.image.length();
    }
    return lookahead;
  }

  private Token expect(int kind) throws FormulaParseException {
    if (peek().kind != kind) {
      throw new FormulaParseException(peek(), new int[][] { { kind } }, tokenImage);
    }
    return getNextToken();
  }

  /**
   * Parses one expression. Input that follows it stays unread (see {@link #getNextToken()}).
   */
  public Term parseExpression() throws FormulaParseException {
    // Trailing input is not checked here. A caller that needs the whole text parsed must test the
    // next token itself.
    Term left = conjunction();
    while (peek().kind == OR) {
      Token op = getNextToken();
      // or nests to the left: a or b or c becomes or(or(a, b), c).
      left = create("or", op, new Term[] { left, conjunction() });
    }
    return left;
  }

  private Term conjunction() throws FormulaParseException {
    Term left = comparison();
    while (peek().kind == AND) {
      Token op = getNextToken();
      left = create("and", op, new Term[] { left, comparison() });
    }
    return left;
  }

  private Term comparison() throws FormulaParseException {
    Term left = sum();
    // Relies on the comparison kinds forming one range from LESS to NONEQUAL in ParserConstants.
    while (peek().kind >= LESS && peek().kind <= NONEQUAL) {
      Token op = getNextToken();
      // "<>", "!=" and "~=" all mean "not equal"
      String name = op.kind == NONEQUAL ? "<>" : op.image;
      left = create(name, op, new Term[] { left, sum() });
    }
    return left;
  }

  private Term sum() throws FormulaParseException {
    Term left = product();
    // -1 stands for no third operator, since sums know only + and -.
    return chain(left, PLUS, MINUS, -1);
  }

  private Term product() throws FormulaParseException {
    Term left = unary();
    return chain(left, TIMES, DIVIDE, MODULO);
  }

  /**
   * Reads a left-associative chain of the given operators. A run of one operator becomes one term
   * with all operands, e.g. a+b+c; a change of operator nests, e.g. (a-b)+c.
   */
  private Term chain(Term first, int op1, int op2, int op3) throws FormulaParseException {
    List operands = new ArrayList();
    operands.add(first);
    Token op = null;
    while (peek().kind == op1 || peek().kind == op2 || peek().kind == op3) {
      Token next = getNextToken();
      // For a-b+c, the run [a, b] becomes -(a, b) when + arrives, giving +(-(a, b), c).
      if (op != null && next.kind != op.kind) {
        Term node = create(op.image, op, (Term[]) operands.toArray(new Term[operands.size()]));
        operands.clear();
        operands.add(node);
      }
      op = next;
      // Later operands of a sum are whole products, and those of a product are unary terms, so *
      // binds tighter than +.
      operands.add(op1 == PLUS ? product() : unary());
    }
    if (op == null) {
      return first;
    }
    return create(op.image, op, (Term[]) operands.toArray(new Term[operands.size()]));
  }

  /**
   * The sign binds looser than ^, so -2^2 is -(2^2). A leading + is dropped without a term.
   */
  private Term unary() throws FormulaParseException {
    if (peek().kind == MINUS) {
      Token op = getNextToken();
      return create("-", op, new Term[] { unary() });
    }
    if (peek().kind == PLUS) {
      getNextToken();
      return unary();
    }
    return power();
  }

  private Term power() throws FormulaParseException {
    Term base = primary();
    if (peek().kind == POWER) {
      Token op = getNextToken();
      // The exponent is read as unary, so 2^3^2 is 2^(3^2) and 2^-1 is allowed.
      return create("^", op, new Term[] { base, unary() });
    }
    return base;
  }

  private Term primary() throws FormulaParseException {
    Token t = peek();
    switch (t.kind) {
      case NUMBER:
        getNextToken();
        return new ConstTerm(Double.parseDouble(t.image));
      case REFERENCE:
        getNextToken();
        DynamicalCoefficientTerm cell = new DynamicalCoefficientTerm();
        cell.setup("procalldynamical", null);
        cell.setFactor(factor);
        // Strips the braces: {r#p} gives row r and column p. Without '#', the row is empty and the
        // column is the whole name.
        String names = t.image.substring(1, t.image.length() - 1);
        cell.rowName = names.substring(0, Math.max(names.indexOf('#'), 0));
        cell.colName = names.substring(names.indexOf('#') + 1);
        return cell;
      case VARIABLE:
        getNextToken();
        VariableTerm var = new VariableTerm();
        var.setup("variable", null);
        var.setFactor(factor);
        // Strips the brackets, so [x] names factor x.
        var.setFactorName(t.image.substring(1, t.image.length() - 1));
        return var;
      case LPAREN:
        getNextToken();
        Term inner = parseExpression();
        expect(RPAREN);
        return inner;
      case IDENTIFIER:
      // and and or can also be called as functions, as in producer formulas. Standing alone they
      // are no operand and end in the error below.
      case AND:
      case OR:
        getNextToken();
        if (peek().kind == LPAREN) {
          getNextToken();
          List args = new ArrayList();
          // An empty list, as in f(), gives a term with no arguments.
          if (peek().kind != RPAREN) {
            args.add(parseExpression());
            while (peek().kind == COMMA) {
              getNextToken();
              args.add(parseExpression());
            }
          }
          expect(RPAREN);
          return create(t.image, t, (Term[]) args.toArray(new Term[args.size()]));
        }
        // A bare identifier is a name without arguments, e.g. a time unit.
        if (t.kind == IDENTIFIER) {
          return create(t.image, t, new Term[0]);
        }
        break;
      default:
        break;
    }
    throw new FormulaParseException(t, new int[][] { { VARIABLE }, { IDENTIFIER }, { NUMBER },
        { LPAREN } }, tokenImage);
  }

  /**
   * Creates the term of the name with the given operands. An unknown name is a parse error.
   */
  private Term create(String name, Token at, Term[] args) throws FormulaParseException {
    // An unknown name is reported at the token's offset, counted from 1.
    AbstractTerm term = TermFactory.create(name, factor);
    if (term == null) {
      throw new FormulaParseException(I18N.get("Errors").getString(
          "FormulaParsing.unknown_name_{0}_at_position_{1}", name, at.offset), at);
    }
    term.setup(name, args);
    return term;
  }
}
