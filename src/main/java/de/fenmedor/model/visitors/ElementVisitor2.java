/*
 * Base visitor for the model's element types: each typed visit method passes its element to one of
 * three overridable enter hooks and then to leaveElement, so a subclass can react per type or per
 * hook group. Most types go through enterElement, while linked kinds such as curves, statements,
 * timelines and dims use enterLinked. Relations and interactions use visitElement, and coords and
 * signatures skip the enter hooks. Because leaveElement throws by default, a concrete visitor must
 * override it, or every visit method it receives. The four-argument visitInteraction is a separate
 * no-op callback that never reaches the hooks.
 */
package de.fenmedor.model.visitors;

import de.fenmedor.model.elems.AccessData;
import de.fenmedor.model.elems.Aggregate;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Boundary;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.CSVData;
import de.fenmedor.model.elems.Card;
import de.fenmedor.model.elems.Chart;
import de.fenmedor.model.elems.Coord;
import de.fenmedor.model.elems.Curve;
import de.fenmedor.model.elems.CurveGroup;
import de.fenmedor.model.elems.Description;
import de.fenmedor.model.elems.Diagram;
import de.fenmedor.model.elems.Dim;
import de.fenmedor.model.elems.Discussion;
import de.fenmedor.model.elems.Draft;
import de.fenmedor.model.elems.Exchange;
import de.fenmedor.model.elems.Exploration;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.FactorImpactConfiguration;
import de.fenmedor.model.elems.Group;
import de.fenmedor.model.elems.HTMLExport;
import de.fenmedor.model.elems.IConfiguration;
import de.fenmedor.model.elems.IIssueElement;
import de.fenmedor.model.elems.Imagebox;
import de.fenmedor.model.elems.ImageboxGroup;
import de.fenmedor.model.elems.InputManip;
import de.fenmedor.model.elems.Inputlist;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.IssueGroup;
import de.fenmedor.model.elems.Label;
import de.fenmedor.model.elems.LoopLabel;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Model;
import de.fenmedor.model.elems.NonlevelResource;
import de.fenmedor.model.elems.OlapDatabase;
import de.fenmedor.model.elems.OlapServer;
import de.fenmedor.model.elems.Param;
import de.fenmedor.model.elems.Path;
import de.fenmedor.model.elems.Problem;
import de.fenmedor.model.elems.Producer;
import de.fenmedor.model.elems.ProducerGroup;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Relation;
import de.fenmedor.model.elems.Resource;
import de.fenmedor.model.elems.SQLData;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.elems.Scenarios;
import de.fenmedor.model.elems.Signature;
import de.fenmedor.model.elems.SimCockpit;
import de.fenmedor.model.elems.SimSeries;
import de.fenmedor.model.elems.Simulation;
import de.fenmedor.model.elems.Statement;
import de.fenmedor.model.elems.Subsystem;
import de.fenmedor.model.elems.Table;
import de.fenmedor.model.elems.Timeline;
import de.fenmedor.model.elems.Workstep;
import de.fenmedor.model.elems.XLSData;

/**
 * An elements visitor.
 * Each visit method calls one of the enter hooks (enterElement, enterLinked
 * or visitElement) and then leaveElement().
 */
public abstract class ElementVisitor2 {

	/** Called at the end of every visit method; throws unless a subclass overrides it.
	 */
	public void leaveElement(Element2 e) {
		// Any one-argument visit ends in this exception unless leaveElement or that visit method
		// is overridden. e must be non-null, because its class name is read for the message.
		throw new RuntimeException("no visit method for class " + e.getClass().getName());
	}
	/** Enter hook for linked elements; does nothing by default.
	 */
	public void enterLinked(Element2 e) { }
	
	/** Enter hook for most elements; does nothing by default.
	 * @param e - this Element
	 */
	public void enterElement(Element2 e) { }
	
	/** Enter hook for relations and interactions; does nothing by default.
	 */
	public void visitElement(Element2 e) { }

	/**
	 * Calls enterElement before leaveElement. This order holds for every visit method with a hook,
	 * so state set up on entry is available on leaving.
	 */
	public void visitArrow(Arrow a) {
		enterElement (a);
		leaveElement (a);
	}
	/**
	 * Boundary goes through enterLinked, so a visitor that overrides only enterElement never sees
	 * it.
	 */
	public void visitBoundary(Boundary b) {
		enterLinked (b);
		leaveElement (b);
	}
	public void visitProblem(Problem p) {
		enterLinked (p);
		leaveElement (p);
	}
	public void visitBox(Box b) {
		enterElement (b);
		leaveElement (b);
	}
	public void visitCard(Card c) {
		enterElement (c);
		leaveElement (c);
	}
	public void visitChart(Chart c) {
		enterElement (c);
		leaveElement (c);
	}
	public void visitTable(Table t) {
		enterElement (t);
		leaveElement (t);
	}
	/**
	 * Coord calls no enter hook, so only leaveElement sees it.
	 */
	public void visitCoord(Coord c) {
		leaveElement (c);
	}
	public void visitCsvData(CSVData csv) {
		enterElement (csv);
		leaveElement (csv);
	}
	public void visitCurve(Curve c) {
		enterLinked (c);
		leaveElement (c);
	}
	public void visitCurveGroup(CurveGroup bg) {
		enterLinked (bg);
		leaveElement (bg);
	}
	public void visitFactorImpactConfiguration(FactorImpactConfiguration fic) {
		enterLinked (fic);
		leaveElement (fic);
	}
	public void visitDescription(Description d1) {
		enterElement (d1);
		leaveElement (d1);
	}
	public void visitDiagram(Diagram d1) {
		enterElement (d1);
		leaveElement (d1);
	}
	public void visitDiscussion(Discussion d1) {
		enterElement (d1);
		leaveElement (d1);
	}
	public void visitDraft(Draft d1) {
		enterElement (d1);
		leaveElement (d1);
	}
	public void visitExchange(Exchange e1) {
		enterElement (e1);
		leaveElement (e1);
	}
	public void visitExploration(Exploration e1) {
		enterElement (e1);
		leaveElement (e1);
	}
	/**
	 * Factor uses enterElement, so an override of that hook also receives Box, Label and the other
	 * element kinds; test the type inside the hook if needed.
	 */
	public void visitFactor(Factor f1) {
		enterElement (f1);
		leaveElement (f1);
	}
	public void visitHtmlExport(HTMLExport he) {
		enterLinked (he);
		leaveElement (he);
	}
	/**
	 * Inputlist uses enterLinked, while InputManip further down uses enterElement.
	 */
	public void visitInputlist(Inputlist il) {
		enterLinked (il);
		leaveElement (il);
	}
	/**
	 * Interactions use visitElement, a hook shared only with relations.
	 */
	public void visitInteraction(Interaction i) {
		visitElement (i);
		leaveElement (i);
	}
	/**
	 * Visits an interaction of the group that is to connect from and to; the editing utilities
	 * wire the ends by the kinds of from and to. Does nothing here.
	 */
	public void visitInteraction(Group parent, Interaction i, Element2 from, Element2 to) {
	}
	public void visitImagebox(Imagebox i1) {
		enterElement (i1);
		leaveElement (i1);
	}
	public void visitLabel(Label l) {
		enterElement (l);
		leaveElement (l);
	}
	public void visitLoopLabel(LoopLabel ll) {
		enterElement (ll);
		leaveElement (ll);
	}
	public void visitModel(Model m) {
		enterElement (m);
		leaveElement (m);
	}
	/**
	 * Project, like Model and Scenario, uses enterElement. No child elements are visited from
	 * here, so walking the tree is left to callers or overrides.
	 */
	public void visitProject(Project p) {
		enterElement (p);
		leaveElement (p);
	}
	/**
	 * Signature, like Coord, skips every enter hook.
	 */
	public void visitSignature(Signature s) {
		leaveElement (s);
	}
	/**
	 * Takes the same two-step route as visitInteraction: visitElement, then leaveElement.
	 */
	public void visitRelation(Relation relation) {
		visitElement (relation);
		leaveElement (relation);
	}
	public void visitScenario(Scenario scen) {
		enterElement (scen);
		leaveElement (scen);
	}
	public void visitScenarios(Scenarios scens) {
		enterElement (scens);
		leaveElement (scens);
	}
	public void visitSimulation(Simulation sim) {
		enterElement (sim);
		leaveElement (sim);
	}
	
	
	/**
	 * SQL, Access, XLS and CSV data sources all go through enterElement.
	 */
	public void visitSqlData(SQLData data) {
		enterElement(data);
		leaveElement(data);
	}
	
	public void visitAccessData(AccessData data) {
		enterElement(data);
		leaveElement(data);
	}
	
	public void visitXlsData(XLSData data) {
		enterElement(data);
		leaveElement(data);
	}
	
	public void visitStatement(Statement s) {
		enterLinked (s);
		leaveElement (s);
	}
	public void visitSubsystem(Subsystem sub) {
		enterElement (sub);
		leaveElement (sub);
	}

	/**
	 * Aggregate, Producer, NonlevelResource, Resource and Workstep share the enterElement route,
	 * while ProducerGroup below uses enterLinked.
	 */
	public void visitAggregate(Aggregate a) {
	    enterElement(a);
        leaveElement (a);
	}
	public void visitProducer(Producer p) {
	    enterElement(p);
        leaveElement (p);
	}
	public void visitNonlevelResource(NonlevelResource nlr) {
	    enterElement(nlr);
        leaveElement (nlr);
	}
	public void visitResource(Resource r) {
	    enterElement(r);
        leaveElement (r);
	}
	public void visitWorkstep(Workstep w) {
	    enterElement(w);
        leaveElement (w);
	}
	
	public void visitIssueGroup(IssueGroup ig) {
        enterElement(ig);
        leaveElement(ig);
	}
	public void visitSimCockpit(SimCockpit sc) {
        enterElement(sc);
        leaveElement(sc);
	}
	public void visitInputManip(InputManip im) {
        enterElement(im);
        leaveElement(im);
	}
	/**
	 * Takes the IIssueElement interface and routes it to enterLinked, unlike IssueGroup, which
	 * uses enterElement.
	 */
	public void visitIssueElement(IIssueElement ie) {
        enterLinked(ie);
        leaveElement (ie);
	}
	public void visitParam(Param p) {
        enterElement(p);
        leaveElement(p);
	}
	public void visitPath(Path p) {
        enterElement(p);
        leaveElement(p);
	}

	/**
	 * SimSeries uses enterLinked whereas Simulation uses enterElement, so a visitor can tell the
	 * two apart by hook alone.
	 */
	public void visitSimSeries(SimSeries p) {
        enterLinked(p);
        leaveElement(p);
	}
	public void visitProducerGroup(ProducerGroup pg) {
        enterLinked(pg);
        leaveElement(pg);
	}
	public void visitTimeline(Timeline tl) {
        enterLinked(tl);
        leaveElement(tl);
	}
	public void visitImageboxGroup(ImageboxGroup ibg) {
        enterLinked(ibg);
        leaveElement(ibg);
	}
	/**
	 * Dispatches on the IConfiguration type, separately from visitFactorImpactConfiguration; both
	 * route to enterLinked.
	 */
	public void visitConfiguration(IConfiguration cfg) {
        enterLinked(cfg);
        leaveElement(cfg);
	}
	
	/**
	 * Dim is linked, while the OLAP database and server below use enterElement.
	 */
	public void visitDim(Dim d1) {
		enterLinked (d1);
		leaveElement (d1);
	}
	
	public void visitOlapDatabase(OlapDatabase od) {
		enterElement(od);
		leaveElement(od);
	}
	
	public void visitOlapServer(OlapServer os) {
		enterElement(os);
		leaveElement(os);
	}
}
