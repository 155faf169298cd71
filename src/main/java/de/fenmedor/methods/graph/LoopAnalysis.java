package de.fenmedor.methods.graph;

import de.fenmedor.i18n.I18N;
import de.fenmedor.methods.validation.AbstractValidator;
import de.fenmedor.model.elems.Aggregate;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Group;
import de.fenmedor.model.elems.IEdge;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.Path;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.util.FactorReachability;
import de.fenmedor.model.util.ModelUtilities;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The LoopAnalysis is a method to compute cumulative impacts of found loops / paths in graphs.
 */
public class LoopAnalysis extends AbstractValidator implements GraphService2 {
  /**
   * The ContextManager child, set in initialize(); it supplies the current scenario when
   * findElementsOf gets no root.
   */
  private de.fenmedor.model.ContextManager2 contextManager3;
  /**
   * When set, findElementsOf ignores its root argument and uses only these edges.
   */
  private List fixedEdges;
  private boolean loopFound = false;
  /**
   * Impact value per tree depth for the tree being walked; every slot is reset to 1 before each
   * tree, and a slot still at 1 is read as "not yet computed".
   */
  private double[] directValues;
  /**
   * Arithmetic text built from sums and products only, such as "0.5*0.3+0.2*-1.0"; evaluateSum
   * parses it.
   */
  private StringBuffer formula;
  private TreeNode2 startNode;
  /**
   * Loops still to be handled while walking the current tree; refilled from a node's loops
   * whenever it becomes empty.
   */
  private List pendingEdges;

  private static Logger logger = Logger.getLogger(LoopAnalysis.class.getPackage().getName());
  private static final Level logLevel = Level.FINE;

  /**
   * Orders nodes by name, then by toString, then by hashCode, so two distinct nodes with the same
   * name still get separate TreeMap keys. Two nodes that tie on all three merge into one key. A
   * null argument compares as equal and is logged.
   */
  private static final Comparator nodeComparator = new Comparator() {
    public int compare(Object o1, Object o2) {
      return compareElements((Element2) o1, (Element2) o2);
    }

    public int compareElements(Element2 o1, Element2 o2) {
      if (o1 == null || o2 == null) {
        logger.log(Level.WARNING, I18N.get("Errors").getString("One_of_{0}_{1}_is_null", o1 == null ? "[null]" : o1.toString(), o2 == null ? "[null]" : o2.toString()));
        return 0;
      }

      int result = o1.getName().compareTo(o2.getName());
      if (result == 0 && o1 != o2) {
        result = o1.toString().compareTo(o2.toString());
        if (result == 0) {
          result = (o1.hashCode() == o2.hashCode()) ? 0 : (o1.hashCode() < o2.hashCode()) ? -1 : 1;
        }
      }

      return result;
    }
  };

  /**
   * Static, so it is shared by all instances; selectByDepth resets it before each search, and
   * concurrent searches interfere with each other.
   */
  private static boolean enoughLoopsFound = false;

  /**
   * Generate a basic node map from all a factor's loops
   */
  private Map createEmptyNodeMap(Factor factor, Map pathsFromTo) {
    Map result = new HashMap();

    List trees = (List) pathsFromTo.get(factor);
    if (trees == null) {
      return result;
    }

    for (int i = 0; i < trees.size(); i++) {
      TreeNode2 t = (TreeNode2) trees.get(i);
      TreeNode2 root = t.getRoot();
      if (!result.containsKey(root)) {
        result.put(root, new ArrayList());  // HM, again an empty list...
      }
    }

    return result;
  }

  /**
   * Compute the impact from fromElem to toElem
   */
  public double computeImpact(Factor fromFactor, Factor toFactor, Map pathsFromTo, boolean computeCummulative) {
    // Sums one sub-value per tree in pathsFromTo for toFactor. A tree adds 0 unless it contains a
    // loop or computeCummulative is set.
    double retVal = 0;
    startNode = null;

    Map loopMap = createEmptyNodeMap(toFactor, pathsFromTo);

    logger.log(logLevel, "------------------------------------------------------------");
    logger.log(logLevel, "Formula: y(" + toFactor.getName() + ") = ");
    List trees = (List) pathsFromTo.get(toFactor);
    if (trees==null){
      return retVal;
    }
    for (int indexFirstElem = 0; indexFirstElem < trees.size(); indexFirstElem++) {
      double subval = Double.NaN;
      this.pendingEdges = new ArrayList();
      this.loopFound = false;
      startNode = null;
      formula = new StringBuffer();
      if (indexFirstElem != 0) {
        logger.log(Level.FINE, " + ");
      }
      TreeNode2 nextTree = (TreeNode2) trees.get(indexFirstElem);
      directValues = new double[nextTree.getDepth() + 1];
      for (int index = 0; index < directValues.length; index++) {
        directValues[index] = 1;
      }

      logger.log(Level.FINE, "nextTree = " + nextTree.toPathString() + ", " + nextTree.getDepth());

      TreeNode2 node = nextTree;
      // Climbs the tree one step per walkTree call and stops at the root, or when a step returns
      // null.
      while (true) {
        TreeNode2 retNode = walkTree(node, toFactor, loopMap);
        if (retNode == null || retNode.isRoot()) {
          break;
        } else {
          node = retNode;
        }
      }

      if (loopFound || computeCummulative) {
        String formulaText = formula.toString();
        // Strips one dangling operator at each end so evaluateSum gets no empty token. For example
        // "+0.5*0.3*" becomes "0.5*0.3".
        if (formulaText.endsWith("+") || formulaText.endsWith("*")) {
          formulaText = formulaText.substring(0, formulaText.length() - 1);
          formula = new StringBuffer(formulaText);
        }
        if (formulaText.startsWith("+") || formulaText.startsWith("*")) {
          formulaText = formulaText.substring(1, formulaText.length());
          formula = new StringBuffer(formulaText);
        }
        try {
          // Only + and * are understood, and * binds tighter. A value that cannot be parsed leaves
          // subval as NaN, which makes the whole result NaN.
          subval = evaluateSum(formulaText);
        } catch (NumberFormatException e) {
          logger.log(Level.SEVERE, "could not parse " + formulaText);
        }

        logger.log(Level.FINE, "subvalstring = " + formulaText);
        logger.log(Level.FINE, "subval = " + subval);
      } else {
        logger.log(Level.FINE, "0");
        subval = 0;
      }

      retVal += subval;
      logger.log(Level.FINE, "next retVal " + retVal);

      logger.log(Level.FINE, "nextTree = " + nextTree.toPathString() + ", " + nextTree.getDepth());
      for (int index = 0; index < directValues.length; index++) {
        logger.log(Level.FINE, index + ", " + directValues[index]);
      }

    }
    logger.log(Level.INFO, "and the result is " + retVal);
    return retVal;
  }

  /**
   * Walks one level up in a tree, computing the impact
   *
   * @return the next TreeNode2 which should be subject to walkTree.
   */
  private TreeNode2 walkTree(TreeNode2 childTree, Factor absoluteValue, Map loopMap) {
    StringBuffer subStringBuf = new StringBuffer();
    double loopValue = 0;
    Interaction inter = childTree.getInteraction();

    double impactSignum = 1;
    if (inter != null) {
      // this signum is only for direct node polarity...
      impactSignum = (inter.getPolarity() < 0 ? -1 : 1);
    }

    List loops = childTree.getLoops();
    List mulLoop = new ArrayList();
    if (pendingEdges.size() == 0) {
      pendingEdges.addAll(loops);
    }

    TreeNode2 retNode = null;

    if (loops != null && loops.size() > 0) { // If we have a loop then walk inside... (loops->impact)

      loopFound = true;
      for (int i = 0; i < loops.size(); i++) {
        TreeLoop tl = (TreeLoop) loops.get(i);
        // A loop that is no longer pending, or was already handled in this call, is skipped so it
        // gives no second term.
        if (!pendingEdges.contains(tl) || mulLoop.contains(tl)) {
          continue;
        }
        loopValue = Math.abs(tl.getLowestIndirectValue());
        if (i != 0) {
          subStringBuf.append("+");
        }

        logger.log(Level.FINE, "nextTreeLoop = " + tl.toLoopString() + ", " + tl.getLowestIndirectValue());
        TreeNode2 root = childTree.getRoot();
        // A loop already recorded for this root is left out of the formula, so a loop shared by
        // several paths to the factor is counted once per root.
        if (!((List) loopMap.get(root)).contains(tl)) {
          if (startNode != null) {
            double nextDirectVal = directValues[startNode.getDepth()];
            if (directValues[startNode.getDepth()] == 1) {
              // Depth slot still holds its initial 1, so the start node's own signed impact is
              // used instead.
              nextDirectVal = Double.valueOf(getImpactString(startNode));
            }
            subStringBuf.append(nextDirectVal);
            subStringBuf.append("*");
          }

          subStringBuf.append(loopValue);

          double value = childTree.getCumulativeValue();
          // A negative cumulative value and a loop polarity of -1 each append "*-1.0", so both
          // together cancel out.
          if (value < 0) {
            subStringBuf.append("*");
            subStringBuf.append(-1.0);
          }

          if (-1 == tl.getPolarity()) {
            subStringBuf.append("*");
            subStringBuf.append(-1.0);
          }


          loopFound = true;
        } else {
          // if we are part of this loop (multiple loops dangerous!!!)
          logger.log(Level.FINE, "!!!!!!!!!MEHRFACHLOOP!!!! " + tl.toLoopString());

        }
        pendingEdges.remove(tl);
        mulLoop.add(tl);

        if (tl.containsFactor(absoluteValue)) {
          ((List) loopMap.get(root)).add(tl);
        }

        // Impacts are stored as percentages, so 50 becomes 0.5; the sign comes from the
        // interaction's polarity, for example -0.5.
        double subtreeImpact = Math.abs(childTree.getImpact()) / 100.0;

        inter = childTree.getInteraction();
        int polarity = 1;
        if (inter != null) {
          polarity = (inter.getPolarity() < 0 ? -1 : 1);
        }
        subtreeImpact *= polarity;

        // Beginn Direktimpact
        double direct = 1;
        // A node's value is its own impact times the already computed value of the level below.
        // For example, with 0.8 below and a node impact of -0.5, this node gets -0.4. The deepest
        // level gets 1 as its multiplier.
        if (directValues.length > (childTree.getDepth() + 1)) {
          direct = directValues[childTree.getDepth() + 1];
        }
        double absImpact = direct * subtreeImpact;
        directValues[childTree.getDepth()] = absImpact;

        ////////////////////// analog zu walkTree gehts jetzt hoch ////////////////
        retNode = childTree.getParent();
        TreeNode2 child = childTree;
        // Climbs while no loop is pending and stops below the root, so the root's value is never
        // computed here; getParent() must not be null before the root is reached.
        while (!retNode.isRoot() && pendingEdges.isEmpty()) {
          List childloops2 = retNode.getLoops();
          for (int j = 0; j < childloops2.size(); j++) {
            TreeLoop tl2 = (TreeLoop) childloops2.get(j);
            if (!pendingEdges.contains(tl2)) {
              if (!mulLoop.contains(tl2)) {

                pendingEdges.add(tl2);
                loopValue = Math.abs(tl2.getLowestIndirectValue());

                subStringBuf.append("+");

                double finalSubVal = loopValue;

                logger.log(Level.FINE, childTree.toPathString() + ": next direct impact" + childTree.getImpact());
                logger.log(Level.FINE, "resultant value = " + loopValue);

                subStringBuf.append(finalSubVal);

                double value = retNode.getCumulativeValue();
                if (value < 0) {
                  subStringBuf.append("*");
                  subStringBuf.append(-1.0);
                }

                if (-1 == tl2.getPolarity()) {
                  subStringBuf.append("*");
                  subStringBuf.append(-1.0);
                }

                subStringBuf.append("*");
                logger.log(Level.FINE, "TreeLoop with absolut impact: " + tl2.toLoopString() + ", " + tl2.getLowestIndirectValue());

                subtreeImpact = Math.abs(childTree.getImpact()) / 100.0;
                inter = childTree.getInteraction();
                polarity = 1;
                if (inter != null) {
                  polarity = (inter.getPolarity() < 0 ? -1 : 1);
                }
                subtreeImpact *= polarity;

                double nuDirectVal = subtreeImpact;

                logger.log(Level.FINE, child.getElement() + ", childDirectVal = " + directValues[child.getDepth()]);
                logger.log(Level.FINE, childTree.getElement() + ", nuDirectVal = " + nuDirectVal);
                if (!child.getElement().equals(childTree.getElement())) {
                  nuDirectVal = directValues[childTree.getDepth()];
                } else if (startNode != null && !childTree.getElement().equals(startNode.getElement())) {
                  logger.log(Level.FINE, "absoluteStartTree = " + startNode.getElement());

                  nuDirectVal = directValues[childTree.getDepth()];
                }
                subStringBuf.append(nuDirectVal);
              }
            }
            pendingEdges.remove(tl2);
            mulLoop.add(tl2);
          }
          child = childTree;
          childTree = retNode;
          retNode = retNode.getParent();
          direct = 1;
          subtreeImpact = Math.abs(childTree.getImpact()) / 100.0;
          inter = childTree.getInteraction();
          polarity = 1;
          if (inter != null) {
            polarity = (inter.getPolarity() < 0 ? -1 : 1);
          }
          subtreeImpact *= polarity;

          if (directValues.length > (childTree.getDepth() + 1)) {
            direct = directValues[childTree.getDepth() + 1];
          }

          absImpact = direct * subtreeImpact;
          directValues[childTree.getDepth()] = absImpact;
        }
        // Ende analoges hoch

        ///////////// Ende Walkage to Root

      }


      String s = subStringBuf.toString().trim();
      // Adds a separating "+" before a term that starts with a minus sign.
      if (s.startsWith("-")) {
        formula.append("+");
      }

      startNode = null;
    } else {
      // CAUTION: NO DIRECT LOOP AROUND THIS TREE - !!!

      double subtreeImpact = Math.abs(childTree.getImpact()) / 100.0;
      inter = childTree.getInteraction();
      int polarity = 1;
      if (inter != null) {
        polarity = (inter.getPolarity() < 0 ? -1 : 1);
      }
      subtreeImpact *= polarity;

      // Beginn Direktimpact
      double direct = 1;
      if (directValues.length > (childTree.getDepth() + 1)) {
        direct = directValues[childTree.getDepth() + 1];
      }
      double absImpact = direct * subtreeImpact;
      directValues[childTree.getDepth()] = absImpact;
      logger.log(Level.FINE, "Tree with absolut impact: " + childTree.toPathString());

      double nextDirectVal;



      // getImpactString reads childTree's interaction without a null check, so a node reached here
      // must have an interaction.
      nextDirectVal = Double.valueOf(getImpactString(childTree));
      startNode = childTree;

      TreeNode2 rootTree = childTree.getParent();
      // Parent is the root and has loops: each root loop contributes this node's impact times the
      // loop's lowest indirect value, and the walk stops at the root.
      if (rootTree != null && rootTree.isRoot() && rootTree.getLoops().size() > 0) {      // das ist für die direken Loops
        for (int k = 0; k < rootTree.getLoops().size(); k++) {

          if (k != 0) {
            subStringBuf.append("+ ");

          }
          if (startNode == null) {
            subStringBuf.append(nextDirectVal);
          } else {
            double val = directValues[startNode.getDepth()];
            if (directValues[startNode.getDepth()] == 1) {
              val = Double.valueOf(getImpactString(startNode));
            }
            subStringBuf.append(val);
          }
          double loopVal = ((TreeLoop) rootTree.getLoops().get(k)).getLowestIndirectValue();
          subStringBuf.append("* " + loopVal);

        }

        formula.append(subStringBuf);
        retNode = rootTree;

        return retNode;
      }

    }
    if (retNode == null) {

      retNode = childTree.getParent();

    }
    formula.append(subStringBuf);
    return retNode;
  }

  private String getImpactString(TreeNode2 tree) {
    // Signed fraction as text; for example an impact of -40 with positive polarity gives "0.4".
    return String.valueOf(Math.abs(tree.getImpact()) / 100.0 * (tree.getInteraction().getPolarity() < 0 ? -1 : 1));
  }


  /**
   * Evaluates a sum of products. For example "0.5*0.4+0.2" gives 0.5*0.4 + 0.2 = 0.4. Negative
   * numbers work as factors such as "*-1.0" because the text is split only at + and *.
   */
  private double evaluateSum(String string) throws NumberFormatException{

    double nextretVal = 0;
    StringTokenizer sumTokenizer = new StringTokenizer(string, "+");
    while (sumTokenizer.hasMoreTokens()) {
      String next = sumTokenizer.nextToken().trim();

      // A product term must not start with "*"; computeImpact strips a leading operator first.
      if (next.indexOf("*")>0){
        double nextval = 1;
        StringTokenizer productTokenizer = new StringTokenizer(next, "*");
        while (productTokenizer.hasMoreTokens()){
          String valnext = productTokenizer.nextToken();
          double val = Double.parseDouble(valnext);
          nextval = nextval*val;
        }
        nextretVal = nextretVal + nextval;
      } else {
        double tmpval = Double.parseDouble(next);
        nextretVal += tmpval;
      }

    }
    return nextretVal;

  }


  /**
   * Count the number of balancing/reinforcing loops on the way from one factor to another.
   *
   * @param from       the source factor.
   * @param to         the target factor.
   * @param reachMap   a map containing (quick) transitive reachability from/to factors.
   * @param allLoops   a list containing the debug (all) loops.
   */
  public int countLinks(Factor from, Factor to, FactorReachability reachMap, List allLoops) {
    int count = 0;

    Model ctx = (Model) from.getAncestorByClass(Model.class);
    Project prj = (Project) ctx.getAncestorByClass(Project.class);
    // The from factor's Model is dereferenced before this null check, so a factor outside any
    // Model fails before reaching it.
    if (ctx == null || prj == null) {
      return count;
    }
    Iterator it = allLoops.iterator();
    while (it.hasNext()) {
      IPath loop = (IPath) it.next();
      // look for loops passing a "to" node.
      boolean loopPassesTo = false;
      Iterator loopEdges = loop.getEdgeIterator();
      while (loopEdges.hasNext()) {
        Element2 node = ((IEdge) loopEdges.next()).getFrom();
        if (node instanceof Factor && reachMap.isReachable(to, (Factor) node)) {
          loopPassesTo = true;
          break;
        }
      }
      if (loopPassesTo) {
        // if a loop passing a "to" node is found, look for a loop passing back
        // the "from" node.
        Iterator nodes = loop.getEdgeIterator();
        while (nodes.hasNext()) {
          Element2 node = ((IEdge) nodes.next()).getFrom();
          if (node instanceof Factor && reachMap.isReachable((Factor) node, from)) {
            if (loop.isClosed()) {
              int polarity = loop.getPolarity();
              // Polarity -1 skips only this node and goes on to the next one; the other cases stop
              // after the first matching node.
              if (-1 == polarity) {
                // not considered, go on with the next node.
                continue;
              } else if (polarity == 0) {
                // for closed path 1 loop
                count++;
              } else {
                // for closed path +2 loops
                count--;
              }
            }
            break;
          }
        }
      }
    }
    return count;
  }

  /**
   * Find the loops from the Group passed in.
   *
   * @param root        the root item to start searching from.
   * @param element     the element the loops have to pass, or <code>null</code>.
   * @param edgeClass   the sort of IEdge to compute for.
   * @return a list of all loops found in the specified Graphical part.
   */
  public List findElementsOf(Group root, de.fenmedor.model.elems.Element2 element, Class edgeClass) {
    int max = 1000;
    if (element != null) {
      max = Integer.MAX_VALUE;
    }
    List edges = null;
    if (fixedEdges == null) {
      if (root == null) {
        root = contextManager3.getScenario().getModel();
      }
      edges = root.findElementsByClass(edgeClass);
      // Despite the name, this searches for loops and returns a list of Path objects, not edges.
      edges = selectByDepth(edges, max);
    } else {
      edges = new ArrayList();
      edges.addAll(fixedEdges);
    }
    return pruneLoops(edges, element);
  }


  /**
   * Returns at most 1000 loops formed by the given edges.
   */
  public List filterElements(List edges) {
    return selectByDepth(edges, 1000);

  }

  /**
   * Find the loops formed by the given edges.
   *
   * @param edges   the edges to search.
   * @param maxLoop the maximum number of loops to find.
   * @return a list of the loops found.
   */
  public List selectByDepth(List edges, int maxLoop) {
    // build up a map of lists.
    Map edgeMap = new TreeMap(nodeComparator);
    Iterator it = edges.iterator();
    while (it.hasNext()) {
      IEdge e = (IEdge) it.next();
      if (e instanceof Interaction && "derived".equals(((Interaction) e).getType())) {
        // we ignore derived edges...
        continue;
      }
      Element2 edgeFrom = e.getFrom();
      Element2 edgeTo = e.getTo();
      if (edgeFrom == null || edgeTo == null || edgeFrom instanceof Aggregate || edgeTo instanceof Aggregate ||
              edgeFrom.getParentElement() instanceof Aggregate || edgeTo.getParentElement() instanceof Aggregate) {
        // only edges between elements outside of aggregates.
        continue;
      }
      List fl = (List) edgeMap.get(edgeFrom);
      if (fl == null) {
        fl = new ArrayList();
      }
      fl.add(e);
      edgeMap.put(edgeFrom, fl);
    }

    // convert to arrays...
    Iterator it2 = edgeMap.keySet().iterator();
    while (it2.hasNext()) {
      Object key = it2.next();
      // Outgoing edge lists become arrays so the recursive search can walk them by index.
      edgeMap.put(key, ((List) edgeMap.get(key)).toArray());
    }

    // find loops from all starting nodes.
    enoughLoopsFound = false;
    List edges2 = new ArrayList();
    List alreadyDone = new ArrayList();
    it2 = edgeMap.keySet().iterator();
    while (it2.hasNext()) {
      de.fenmedor.model.elems.Element2 fromNode = (de.fenmedor.model.elems.Element2) it2.next();
      // search loops
      maxLoop = searchLoops(alreadyDone, fromNode, edges2, edgeMap, maxLoop);
      // Stops starting new searches once the limit is used up; a negative limit, from max =
      // Integer.MAX_VALUE, keeps going through every start node.
      if (maxLoop >= 0 && maxLoop <= edges2.size()) {
        break;
      }
    }

    return edges2;
  }

  /**
   * Loops made of model Interactions whose two ends are both referenced by non-subsystem boxes of
   * the diagram; filtered to element when it is not null.
   */
  public List findBoxesOfDiagram(Diagram dia, de.fenmedor.model.elems.Element2 element) {
    List edges = new ArrayList();
    Set includedElements = new HashSet();
    Iterator i = dia.getElementsByClass(Box.class).iterator();
    while (i.hasNext()) {
      Box b = (Box) i.next();
      if (!b.isSubsystem()) {
        includedElements.add(b.getRef());
      }
    }

    Model model = ModelUtilities.getScenario(dia).getModel();
    Iterator it = model.getElementsByClass(Interaction.class).iterator();

    while (it.hasNext()) {
      Interaction in = (Interaction) it.next();
      if (includedElements.contains(in.getFrom()) && includedElements.contains(in.getTo())) {
        edges.add(in);
      }
    }
    return pruneLoops(filterElements(edges), element);
  }

  /**
   * Depth-first search over outgoing edges. "looped" is the current edge chain; an edge that
   * returns to the chain's first node closes a loop. Returns the remaining limit, which reaches 0
   * once enough loops are found.
   */
  private int searchLoops(List looped, de.fenmedor.model.elems.Element2 from, List edges, Map edgeMap, int maxLoop) {
    int result = maxLoop;
    if (result == 0 || enoughLoopsFound) {
      logger.log(Level.FINEST, "LoopAnalysis:findAllLoops, Enough loops found!!!");
      return result;
    }
    {
      Object[] localEdges = (Object[]) edgeMap.get(from);
      if (localEdges == null) {
        return result;
      }
      if (looped.isEmpty()) {
        // search all loops.
        for (int i = 0; i < localEdges.length; i++) {
          IEdge e = (IEdge) localEdges[i];
          looped.add(e);
          // The remaining limit from the top-level recursion is discarded; later branches start
          // again from maxLoop, and only the static flag makes them stop.
          searchLoops(looped, e.getTo(), edges, edgeMap, maxLoop);
          looped.remove(e);
        }

      } else {
        for (int i = 0; i < localEdges.length; i++) {
          IEdge e = (IEdge) localEdges[i];
          // check for old nodes...
          int idx = this.findClosingIndex(looped, e);
          // The edge would return to a node in the middle of the chain, forming a cycle that does
          // not go through the start, so it is dropped.
          if (idx > 0) {
            // skip this edge, not a loop, and no match outside
            continue;
          }
          // it is a loop or recursion in the "factor" graph...
          looped.add(e);
          if (idx == 0) { //we have found a new loop
            // A cycle is found once for each node it passes through, so rotations are treated as
            // duplicates only if samePath compares them as equal.
            if (!this.containsPath(edges, looped)) {
              Path edgeList = new Path(looped);
              if (!edgeList.containsDerivedEdge()) {
                edges.add(edgeList);

                // count, too many?
                maxLoop = maxLoop - 1;
                if (maxLoop == 0) {
                  enoughLoopsFound = true;

                  return result;
                }
              }
            }
            // Each edge is removed after use, so "looped" is the same on return as on entry.
            looped.remove(e);
          } else {
            // idx==-1, possibly more than one loop may be found....
            // recursion.
            maxLoop = searchLoops(looped, e.getTo(), edges, edgeMap, maxLoop);
            looped.remove(e);
          }
        }
      }
      return maxLoop;
    }
  }

  /**
   * Keeps only the loops that contain element as an edge or edge target. An Arrow also counts
   * through the edge it refers to. When the element has a single ref, the element's "ref" property is also
   * accepted. The list is changed in place.
   */
  private List pruneLoops(List edges, de.fenmedor.model.elems.Element2 element) {
    if (element == null) {
      return edges;
    }
    Set elements = new HashSet();
    boolean all = ModelUtilities.hasSingleRef(element);
    de.fenmedor.model.elems.Element2 ref = null;
    if (all) {
      ref = (de.fenmedor.model.elems.Element2) element.getProperty("ref");
    }
    Iterator loops = edges.iterator();
    while (loops.hasNext()) {
      IPath p = (IPath) loops.next();
      elements.clear();
      Iterator edgeIt = p.getEdgeIterator();
      while (edgeIt.hasNext()) {
        IEdge edge = (IEdge) edgeIt.next();
        elements.add(edge);
        elements.add(edge.getTo());
        if (edge instanceof Arrow) {
          IEdge edge2 = (IEdge) ((Arrow) edge).getRef();
          elements.add(edge2);
          elements.add(edge2.getTo());
        }
      }
      boolean include = elements.contains(element);
      if (all) {
        include = include || elements.contains(ref);
      }
      if (!include) {
        if (logger.isLoggable(Level.FINEST)) {
          logger.log(Level.FINEST, "Pruning loop {0}, not in {1}.", new Object[]{element, elements});
        }
        loops.remove();
      }
    }
    return edges;
  }

  /**
   * Search a <code>List</code> of <code>IEdge</code> instances for a closing match
   * to the given <code>IEdge</code> instance.
   *
   * @param edgeList the list of <code>IEdge</code> instances
   * @param edge     the <code>IEdge</code> instance to check
   * @return the index at which a closing loop is found, -1 otherwise.
   */
  private int findClosingIndex(List edgeList, IEdge edge) {
    int index = 0;
    Iterator it = edgeList.iterator();
    while (it.hasNext()) {
      IEdge e = (IEdge) it.next();
      if (e.getFrom() == edge.getTo()) {
        return index;
      }
      index++;
    }
    return -1;
  }

  /**
   * Find out if path already in list.
   *
   * @param haveLoops the list of paths.
   * @param looped    the list of edges to find in haveLoops.
   * @return true if a path is found.
   */
  private boolean containsPath(List haveLoops, List looped) {
    Iterator it = haveLoops.iterator();
    while (it.hasNext()) {
      IPath p = (IPath) it.next();
      if (p.samePath(looped)) {
        return true;
      }
    }
    return false;
  }

  public String getValidatorName() {
    return "loops";
  }


  @Override
  public void initialize() {
    super.initialize();

    contextManager3 = (de.fenmedor.model.ContextManager2) children.get("ContextManager");
  }

  /**
   * The ints flag has no effect; the result is at most 1000 loops over all interactions of the
   * scenario's model.
   */
  public List validate(Scenario sc, boolean ints) {
    return filterElements(sc.getModel().getElementsByClass(Interaction.class));
  }
}
