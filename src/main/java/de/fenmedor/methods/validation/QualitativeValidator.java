/*
 * Walks every Box of the scenario and skips ghost boxes. For each remaining box, it adds the
 * dependencies of the ghost boxes found for it through EditingUtilities to the box's own
 * dependencies. It then goes through those arrows and sums the absolute polarity of the
 * Interaction each arrow refers to.
 */
package de.fenmedor.methods.validation;

import de.fenmedor.methods.editor.EditingUtilities;
import de.fenmedor.model.elems.Arrow;
import de.fenmedor.model.elems.Box;
import de.fenmedor.model.elems.Interaction;
import de.fenmedor.model.elems.Scenario;
import de.fenmedor.model.util.ModelUtilities;
import de.fenmedor.model.util.ProjectQueries;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QualitativeValidator extends AbstractValidator {
	public List validate(Scenario scenario,boolean incrementalValidation) {
		List issues = new ArrayList();
		
		List<Box> boxes  = ProjectQueries.listScenarioElements(scenario, Box.class);

		Object[] boxArr = boxes.toArray();
		
		issues.addAll(checkBoxDependencies(boxArr));
		
		return issues;
	}

	private List checkBoxDependencies(Object[] boxes) {
		ArrayList issues = new ArrayList();
		for(int i=0;i<boxes.length;i++) {
			Box box = (Box)boxes[i];
			if(box.getGhost())
				continue;
			List dependencies = box.getDependencies();
			// Only the returned boxes flagged as ghosts contribute their dependencies.
			List<Box> ghostBoxes = EditingUtilities.findBoxesForRef(box);
			for (Iterator iterator = ghostBoxes.iterator(); iterator.hasNext();) {
				Box ghost = (Box) iterator.next();
				if (ghost.getGhost())
					dependencies.addAll(ghost.getDependencies());
			}
			if(dependencies.size()==0)
				continue;
			int polarity = 0;
			for (Iterator iter = dependencies.iterator(); iter.hasNext();) {
				Arrow arrow = (Arrow)iter.next();
				// break ends the walk for the whole box, not just this arrow. For example, with
				// arrows a, b and c where b has no project, only a is counted.
				if(!ModelUtilities.hasProject(arrow))
					break;
				if(arrow.getProperty("ref") == null)
					break;
				polarity+=Math.abs(((Interaction)arrow.getRef()).getPolarity());
			}
		}
		
		return issues;
	}
	
	public String getValidatorName() {
		return "qualitative";
	}
}
