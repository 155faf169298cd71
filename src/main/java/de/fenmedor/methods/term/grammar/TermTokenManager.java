/*
 * Splits the characters of a CharStream into Token objects, one per call of nextToken. nextToken
 * starts a token and calls matchStart, which picks a path from the first character.
 * Single-character tokens end in stopAt. Multi-character literals go through matchLiteral,
 * matchMasked and stopAndMatch, and every other input goes to runStateMachine, which steps a set
 * of active states one character at a time. All these methods share currentChar, tokenKind and
 * lookahead, which hold the latest character and the longest match so far, so each nextToken call
 * must finish before the next one starts.
 */
package de.fenmedor.methods.term.grammar;

import java.io.IOException;
import java.io.PrintStream;

public class TermTokenManager implements ParserConstants
{
  public  PrintStream   out         = System.out;
  
  /**
   * Indexed by bits 6 and 7 of a character's low byte, for characters of 128 and above; a set bit
   * accepts the character. For example, 0x00E9 has low byte 233, so it uses index 3 (all ones) and
   * passes, while 0x0100 has low byte 0, so it uses index 0 (all zeros) and fails.
   */
  final static long        highCharMask[]
    = { 0x0L, 0x0L, 0xffffffffffffffffL, 0xffffffffffffffffL };
  /**
   * Runs of state numbers that pushStateSequence and addStateSequence read by index range; for
   * example, the range 4 to 5 yields states 14 and 15.
   */
  final static int        stateKinds[]
    = { 23, 24, 29, 30, 14, 15, 17, 18, 3, 4, 19, 20, 27, 28, 31, 32 };
  /**
   * Fixed image for each token kind, indexed by tokenKind; a null entry makes buildToken take the
   * text from the stream instead.
   */
  public final static String tokenImages[] =
  {
    "", null, null, null, null, null, null, null, "+", "-",
    "*", "/", "%", "^", "<", "<=", ">", ">=", "==", null, "and", "or",
    null, null, null, "(", ")", ",", null, null, null, null, null, null, null
  };

  /**
   * Bit k set means kind k is returned by nextToken. For example, a space gives kind 1, and bit 1
   * of 0x21 is clear, so the space is dropped.
   */
  final static long        skipMask[] =
  {
    0x7e7fff21L
  };
  final static long    reservedMask[]   =
  {
    0x1eL
  };
  protected CharStream     stream;
  
  /**
   * Generation in which each state was last added by addState, so a state enters the active set at
   * most once per character.
   */
  private final int          stateMarks[] = new int[33];
  /**
   * Two halves of 33 slots: one holds the states being read for the current character, the other
   * collects the states for the next character, and the halves swap roles after each character.
   */
  private final int[]        stateStack   = new int[66];
  /**
   * Last character read from the stream; every matching method overwrites it before deciding.
   */
  protected char             currentChar;
  int                 lexState     = 0;
  int                    pendingCount = 0;
  int                  stackTop;
  int                    generation;
  /**
   * Offset within the current token of the last character of the longest match; nextToken backs
   * the stream up to just after it.
   */
  int                    lookahead;
  /**
   * Kind of the longest match found so far; Integer.MAX_VALUE means nothing has matched yet.
   */
  int                    tokenKind;
  public final static String lexStateNames[] =
  {
    "DEFAULT"
  };


  /**
   * Handles a literal prefix that cannot continue: given how far the literal got and its mask, it
   * sets the fallback tokenKind and returns the state runStateMachine should resume in, or -1 if
   * none.
   */
  private final int computeNextState(final int state, final long activeBitMask)
  {
    int nextState = -1;

    switch(state)
    {
      case(0):
        // For the masks of "a" or "o", the prefix read so far counts as kind 22 and may keep
        // growing in state 11.
        if((activeBitMask & 0x300000L) != 0L)
        {
          tokenKind = 22;
          nextState = 11;
          break;
        }
        else if((activeBitMask & 0x40000L) != 0L)
        {
          tokenKind = 30;
          break;
        }
        else if((activeBitMask & 0xc000L) != 0L)
        {
          nextState = 5;
          break;
        }
        break;
      case(1):
        if((activeBitMask & 0x200000L) != 0L)
        {
          nextState = 11;
          break;
        }
        else if((activeBitMask & 0x100000L) != 0L)
        {
          tokenKind = 22;
          lookahead = 1;
          nextState = 11;
          break;
        }
        else if((activeBitMask & 0x40000L) != 0L)
        {
          // Kind 30 is only recorded when no longer match has already set lookahead.
          if(lookahead == 0)
          {
            tokenKind = 30;
            lookahead = 0;
          }
          break;
        }
        break;
      default : break;
    }
    return nextState;
  }


  /**
   * Leaves the literal path: it finds the resume state for the prefix and passes the current
   * character to runStateMachine at the next offset.
   */
  private final int advance(final int position, final long mask)
  {
    final int nextState = computeNextState(position, mask);
    return(runStateMachine(nextState, position + 1));
  }


  /**
   * Records kind as a match ending at offset position and returns the number of characters
   * consumed, which is one more than that offset.
   */
  private  int stopAt(final int position, final int kind)
  {
    tokenKind   = kind;
    lookahead = position;
    return(position + 1);
  }


  /**
   * Returns the number of characters read for the token, with tokenKind and lookahead set if
   * anything matched.
   */
  private  int matchStart()
  {
    int startState = 0;

    switch(currentChar)
    {
      case'\t':
        return stopAt(0, 3);
      case'\n':
        return stopAt(0, 4);
      case'\r':
        return stopAt(0, 2);
      case' ':
        return stopAt(0, 1);
      case'^':
        return stopAt(0, 13);
      case'+':
        return stopAt(0, 8);
      case'-':
        return stopAt(0, 9);
      case'%':
        return stopAt(0, 12);
      case'/':
        return stopAt(0, 11);
      case'*':
        return stopAt(0, 10);
      // A second '=' gives kind 18. Any other following character falls back through
      // computeNextState to kind 30.
      case'=':
        return matchLiteral(0x40000L);
      // Kind 14 is set before reading ahead, so "<x" still yields kind 14: matchLiteral reads 'x'
      // and returns 2, and nextToken backs up one character because lookahead stays 0.
      case'<':
        tokenKind = 14;
        return matchLiteral(0x8000L);
      case'>':
        tokenKind = 16;
        return matchLiteral(0x20000L);
      case'o':
        return matchLiteral(0x200000L);
      case'a':
        return matchLiteral(0x100000L);
      case'(':
        return stopAt(0, 25);
      case')':
        return stopAt(0, 26);
      case',':
        return stopAt(0, 27);
      default :
        // Starts the state machine in state 0 at offset 0 with the current character still
        // unprocessed.
        return runStateMachine(0, startState);
    }
  }


  /**
   * The argument named position is a mask telling which literal started: 0x8000 for '<', 0x20000
   * for '>', 0x40000 for '=', 0x200000 for 'o' and 0x100000 for 'a'.
   */
  private int matchLiteral(long position)
  {
    try
    {
      currentChar = stream.readChar();
    }
    catch(IOException ioe)
    {
      // At end of input only the single first character can match, so the fallback kind is set and
      // one character is reported as consumed.
      computeNextState(0, position);
      return 1;
    }
    switch(currentChar)
    {
      // Passes 0x100000 as the second argument so that only a token begun with 'a' continues
      // toward "and"; for 'o', the mask test in matchMasked fails.
      case'n':
        return matchMasked(position, 0x100000L);
      case'r':
        if((position & 0x200000L) != 0L)
        {
          // "or" gives kind 21 at offset 1, and scanning continues in state 11 so that a longer
          // word can replace it.
          return stopAndMatch(1, 21, 11);
        }
        break;
      case'=':
        if((position & 0x8000L) != 0L)
        {
          return stopAt(1, 15);
        }
        else if((position & 0x20000L) != 0L)
        {
          return stopAt(1, 17);
        }
        else if((position & 0x40000L) != 0L)
        {
          return stopAt(1, 18);
        }
        break;
      default : break;
    }
    // The second character did not extend a literal, so the state machine takes over from offset
    // 1.
    return advance(0, position);
  }


  /**
   * Handles the third character of "and". If oldMask lacks the required bit, it falls back as
   * matchLiteral would.
   */
  private int matchMasked(final long oldMask, long position)
  {
    if((position &= oldMask) == 0L)
    {
      return advance(0, oldMask);
    }
    try
    {
      currentChar = stream.readChar();
    }
    catch(IOException e)
    {
      // "an" at end of input falls back to kind 22 with two characters consumed.
      computeNextState(1, position);
      return 2;
    }
    switch(currentChar)
    {
      case'd':
        if((position & 0x100000L) != 0L)
        {
          // For "and" followed by a space, this returns 4 with lookahead 2, so nextToken backs up
          // one character and returns kind 20.
          return stopAndMatch(2, 20, 11);
        }
        break;
      default :
        break;
    }
    return advance(1, position);
  }


  /**
   * Records ifKind as a match ending at position, then reads one more character and lets
   * runStateMachine try to extend the match from ifState. For example, "andy" continues in state
   * 11 and becomes kind 22.
   */
  private int stopAndMatch(final int position, final int ifKind, final int ifState)
  {
    tokenKind   = ifKind;
    lookahead = position;
    try
    {
      currentChar = this.stream.readChar();
    }
    catch(IOException ioe)
    {
      return (position + 1);
    }
    return runStateMachine(ifState, position + 1);
  }


  // Simulates the NFA: the active states live in two alternating halves of stateStack
  private int runStateMachine(final int startState, int startPos)
  {
    // i counts down toward startsAt while reading active states; stackTop is where states for the
    // next character are written.
    int                startsAt = 0;
    // The first character's successors go into the upper half, since the starting state sits at
    // index 0.
    stackTop = 33;
    int i = 1;
    stateStack[0] = startState;
    int kind = Integer.MAX_VALUE;
    
    for(;;)
    {
      // A new generation per character makes all marks from the previous character stale; on
      // overflow, resetGenerations restarts the count.
      if(++generation == Integer.MAX_VALUE)
      {
        resetGenerations();
      }
      // Characters below 64 test bit c directly in the 64-bit masks.
      if(currentChar < 64)
      {
        final long l = 1L << currentChar;
        do
        {
          switch(stateStack[--i])
          {
            case 14:
              if((~0x800000000L & l) != 0L)
              {
                pushStateSequence(4, 5);
              }
              break;
            case 17:
              if((~0x800000000L & l) != 0L)
              {
                pushStateSequence(6, 7);
              }
              break;
            case 18:
              if(currentChar == 35)
              {
                addState(19);
              }
              break;
            case 19:
              if((~0x800000000L & l) != 0L)
              {
                addStatePair(19, 20);
              }
              break;
            case 21:
              if((~0x800000000L & l) != 0L)
              {
                // Among states accepting the same character, the lowest kind number wins, so kind
                // only ever decreases here.
                if(kind > 30)
                {
                  kind = 30;
                }
              }
              break;
            case 0:
              if((~0x800000000L & l) != 0L)
              {
                if(kind > 30)
                {
                  kind = 30;
                }
              }
              if((0x3ff000000000000L & l) != 0L)
              {
                if(kind > 5)
                {
                  kind = 5;
                }
                addStateSequence(0, 3);
              }
              else if(currentChar == 33)
              {
                if(kind > 22)
                {
                  kind = 22;
                }
              }
              else if(currentChar == 60)
              {
                stateStack[stackTop++] = 5;
              }
              else if(currentChar == 46)
              {
                addState(1);
              }
              if(currentChar == 33)
              {
                stateStack[stackTop++] = 7;
              }
              break;
            case 3:
              if((0x280000000000L & l) != 0L)
              {
                addState(4);
              }
              break;
            case 4:
              if((0x3ff000000000000L & l) != 0L)
              {
                if(kind > 5)
                {
                  kind = 5;
                }
                addState(4);
              }
              break;
            case 5:
              if(currentChar == 62)
              {
                if(kind > 19)
                {
                  kind = 19;
                }
              }
              break;
            case 6:
              if(currentChar == 60)
              {
                stateStack[stackTop++] = 5;
              }
              break;
            case 7:
              if(currentChar == 61)
              {
                if(kind > 19)
                {
                  kind = 19;
                }
              }
              break;
            case 8:
              if(currentChar == 33)
              {
                stateStack[stackTop++] = 7;
              }
              break;
            case 22:
              if((0x3ff000000000000L & l) != 0L)
              {
                if(kind > 5)
                {
                  kind = 5;
                }
                addStateSequence(0, 3);
              }
              break;
            case 12:
              if(currentChar == 33)
              {
                if(kind > 22)
                {
                  kind = 22;
                }
              }
              break;
            case 11:
              if((0x3ff000000000000L & l) != 0L)
              {
                if(kind > 22)
                {
                  kind = 22;
                }
                stateStack[stackTop++] = 11;
              }
              break;
            case 23:
              if((0x3ff000000000000L & l) != 0L)
              {
                addStatePair(23, 24);
              }
              break;
            case 24:
              if(currentChar == 46)
              {
                addState(25);
              }
              break;
            case 1:
              if((0x3ff000000000000L & l) != 0L)
              {
                if(kind > 5)
                {
                  kind = 5;
                }
                addStatePair(1, 2);
              }
              break;
            case 25:
              if((0x3ff000000000000L & l) != 0L)
              {
                if(kind > 5)
                {
                  kind = 5;
                }
                addStatePair(25, 26);
              }
              break;
            case 27:
              if((0x280000000000L & l) != 0L)
              {
                addState(28);
              }
              break;
            case 28:
              if((0x3ff000000000000L & l) != 0L)
              {
                if(kind > 5)
                {
                  kind = 5;
                }
                addState(28);
              }
              break;
            case 29:
              if((0x3ff000000000000L & l) != 0L)
              {
                if(kind > 5)
                {
                  kind = 5;
                }
                addStatePair(29, 30);
              }
              break;
            case 31:
              if((0x280000000000L & l) != 0L)
              {
                addState(32);
              }
              break;
            case 32:
              if((0x3ff000000000000L & l) != 0L)
              {
                if(kind > 5)
                {
                  kind = 5;
                }
                addState(32);
              }
              break;
            default : break;
          }
        }
        while(i != startsAt);
      }
      else if(currentChar < 128)
      {
        // Characters 64 to 127 reuse bits 0 to 63; for example, 'a' (97) tests bit 33.
        final long l = 1L << (currentChar & 63);
        do
        {
          switch(stateStack[--i])
          {
            case 30:
              if((0x2000000020L & l) != 0L)
              {
                pushStateSequence(14, 15);
              }
              break;
            case 26:
              if((0x2000000020L & l) != 0L)
              {
                pushStateSequence(12, 13);
              }
              break;
            case 2:
              if((0x2000000020L & l) != 0L)
              {
                pushStateSequence(8, 9);
              }
              break;
            case 20:
              if(currentChar == 125)
              {
                kind = 29;
              }
              break;
            case 15:
              if(currentChar == 93)
              {
                kind = 28;
              }
              break;
            case 9:
              if(currentChar == 126)
              {
                stateStack[stackTop++] = 7;
              }
              break;
            case 0:
              if((0xd7ffffffd7ffffffL & l) != 0L)
              {
                if(kind > 30)
                {
                  kind = 30;
                }
              }
              else if(currentChar == 123)
              {
                addState(17);
              }
              else if(currentChar == 91)
              {
                addState(14);
              }
              if((0x7fffffe07fffffeL & l) != 0L)
              {
                if(kind > 22)
                {
                  kind = 22;
                }
                addState(11);
              }
              else if(currentChar == 126)
              {
                stateStack[stackTop++] = 7;
              }
              break;
            case 13:
              if(currentChar == 91)
              {
                addState(14);
              }
              break;
            case 21:
              if((0xd7ffffffd7ffffffL & l) != 0L)
              {
                if(kind > 30)
                {
                  kind = 30;
                }
              }
              break;
            case 19:
              if((0xd7ffffffd7ffffffL & l) != 0L)
              {
                pushStateSequence(10, 11);
              }
              break;
            case 17:
              if((0xd7ffffffd7ffffffL & l) != 0L)
              {
                addStatePair(17, 18);
              }
              break;
            case 16:
              if(currentChar == 123)
              {
                addState(17);
              }
              break;
            case 14:
              if((0xd7ffffffd7ffffffL & l) != 0L)
              {
                addStatePair(14, 15);
              }
              break;
            case 11:
            case 10:
              if((0x7fffffe07fffffeL & l) != 0L)
              {
                if(kind > 22)
                {
                  kind = 22;
                }
                addState(11);
              }
              break;
            default : break;
          }
        }
        while(i != startsAt);
      }
      else
      {
        // Characters of 128 and above choose one of the four highCharMask words from bits 6 and 7
        // of the low byte, and one bit of that word from the low six bits.
        final int hiByte = (currentChar & 0xff) >> 6;
        final long   l2  = 1L << (currentChar & 63);
        do
        {
          switch(stateStack[--i])
          {
            case 19:
              if((highCharMask[hiByte] & l2) != 0L)
              {
                pushStateSequence(10, 11);
              }
              break;
            case 17:
              if((highCharMask[hiByte] & l2) != 0L)
              {
                pushStateSequence(6, 7);
              }
              break;
            case 14:
              if((highCharMask[hiByte] & l2) != 0L)
              {
                pushStateSequence(4, 5);
              }
              break;
            case 0:
              if((highCharMask[hiByte] & l2) != 0L)
              {
                if(kind > 30)
                {
                  kind = 30;
                }
              }
              break;
            default : break;
          }
        }
        while(i != startsAt);
      }
      // Each character that completes some kind moves the match end forward, so the last accepting
      // offset wins and gives the longest match.
      if(kind != Integer.MAX_VALUE)
      {
        tokenKind   = kind;
        lookahead = startPos;
        kind         = Integer.MAX_VALUE;
      }
      startPos++;
      // Swaps the halves: the states just written become the ones to read, and the loop stops when
      // the character produced no successor states.
      if((i = stackTop) == (startsAt = 33 - (stackTop = startsAt)))
      {
        break;
      }
      try
      {
        currentChar = this.stream.readChar();
      }
      catch(IOException ioe)
      {
        break;
      }
    }
    return startPos;
  }


  public  TermTokenManager(CharStream stream)
  {
    this.stream   = stream;
  } 


  /**
   * Marks every state with Integer.MIN_VALUE, which generation can no longer equal, so no state
   * counts as already added.
   */
  private void resetGenerations()
  {
    generation = Integer.MIN_VALUE + 1;
    int i = 33;
    for(;;)
    {
      if(i--<=0) break;
      stateMarks[i] = Integer.MIN_VALUE;
    }
  }

  /**
   * Reads position and image from the stream after nextToken has backed up, so they cover exactly
   * the matched characters.
   */
  protected Token buildToken() {
      int beginColumn, endColumn;
      String im = (String)tokenImages[tokenKind];
      im = (im == null) ? stream.getImage() : im;
      int beginLine = stream.getBeginLine();
      int endLine = stream.getEndLine();
      beginColumn = stream.getBeginColumn();
      endColumn = stream.getEndColumn();
      Token t = Token.newToken(tokenKind);
      t.kind = tokenKind;
      t.image = im;
      t.beginLine = beginLine;
      t.beginColumn = beginColumn;
      t.endLine = endLine;
      t.endColumn = endColumn;
      return t;
    }

  /**
   * Returns the next token whose kind is in skipMask, discarding the others, or a kind-0 token at
   * end of input. Throws ParseException2 when no kind matches at the current position.
   */
  public  Token nextToken()
  {
    Token              matchedToken;
    int curPos;

    EOFLoop:
    for (;;)
    {
      try
      {
        // An IOException here means no characters are left, which gives the end-of-input token
        // with image "".
        currentChar = this.stream.beginToken();
      }
      catch(IOException ioe)
      {
        tokenKind = 0;
        matchedToken = buildToken();
        return matchedToken;
      }

      tokenKind   = Integer.MAX_VALUE;
      lookahead = 0;
      curPos = this.matchStart();
      if(tokenKind == Integer.MAX_VALUE)
      {
        break EOFLoop;
      }
      // Returns characters read past the match to the stream; for example, curPos 4 and lookahead
      // 2 back up one character.
      if(lookahead + 1 < curPos)
      {
        this.stream.backup(curPos - lookahead - 1);
      }
      // kinds without a bit in the mask are skipped and matching starts again
      if((skipMask[tokenKind >> 6] & (1L << (tokenKind & 63))) != 0L)
      {
        matchedToken = buildToken();
        return matchedToken;
      }
    }
    // Nothing matched: the error position starts at the end of what the stream has consumed.
    int           errorLine   = this.stream.getEndLine();
    int           errorColumn = this.stream.getEndColumn();
    String        errorAfter  = null;
    boolean       EOFSeen     = false;
    try
    {
      // Peeks one character to learn whether the stream is at end of input.
      this.stream.readChar();
      this.stream.backup(1);
    }
    catch(IOException ioe)
    {
      EOFSeen    = true;
      errorAfter = curPos <= 1 ? "" : this.stream.getImage();
      // At end of input, a final carriage return or line feed moves the reported position to
      // column 0 of the next line; any other character moves it one column right.
      if((this.currentChar == 13) || (this.currentChar == 10))
      {
        errorLine++;
        errorColumn = 0;
      }
      else
      {
        errorColumn++;
      }
    }
    if(!EOFSeen)
    {
      this.stream.backup(1);
      errorAfter = curPos <= 1 ? "" : this.stream.getImage();
    }
    throw new ParseException2(EOFSeen, lexState, errorLine, errorColumn, errorAfter, this.currentChar, 0);
  }


  /**
   * Pushes state kind unless it was already added for this character.
   */
  private void addState(final int kind)
  {
    if(stateMarks[kind] != generation)
    {
      stateStack[stackTop++] = kind;
      stateMarks[kind] = generation;
    }
  }


  /**
   * Pushes stateKinds[first] through stateKinds[last] inclusive without the duplicate check done
   * by addState.
   */
  private void pushStateSequence(int first, int last)
  {
    do
    {
      stateStack[stackTop++] = stateKinds[first];
    }
    while(first++ != last);
  }


  private void addStatePair(final int one, final int two)
  {
    addState(one);
    addState(two);
  }


  /**
   * Like pushStateSequence, but each state goes through addState, so states already active for
   * this character are skipped; for example, 0 to 3 adds states 23, 24, 29 and 30.
   */
  private void addStateSequence(int first, int last)
  {
    do
    {
      addState(stateKinds[first]);
    }

    while(first++ != last);
  }

}
