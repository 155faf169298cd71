/*
 * Gathers element lists from a Project by class. Calculation elements are factors not inside an
 * Aggregate, followed by all producers and then all resources. Producers and resources can also be
 * listed alone, and factors flagged as OLAP separately. countClipboardFactors reads the system
 * clipboard text and counts the factor entries in it.
 */
package de.fenmedor.methods.licence.util.licence;

import de.fenmedor.model.elems.Aggregate;
import de.fenmedor.model.elems.Factor;
import de.fenmedor.model.elems.Producer;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Resource;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ProjectElements {
	public static List getCalculationElements(Project p) {
		List l = new ArrayList();

		List elements = p.findElementsByClass(Factor.class);
		for (int i=0; i<elements.size(); i++) {
			Factor f = (Factor) elements.get(i);
			// Factors whose parent is an Aggregate are left out, so only factors with another
			// parent are counted as calculation elements.
			if ( !(f.getParentElement() instanceof Aggregate)) {
				l.add(f);
			}
		}

		l.addAll(p.findElementsByClass(Producer.class));
		l.addAll(p.findElementsByClass(Resource.class));
		return l;
	}
	
	public static List getProducersAndResources(Project p){
		List l = new ArrayList();
	
		l.addAll(p.findElementsByClass(Producer.class));
		l.addAll(p.findElementsByClass(Resource.class));
		return l;
	}
	
	public static List getOlapFactors(Project p) {
		List factors = p.findElementsByClass(Factor.class);
		List olapFactors = new ArrayList();
		
		for(int i=0; i<factors.size(); i++)
		{
			Factor f = (Factor) factors.get(i);
			if (f.isOlap()) {
				olapFactors.add(f);
			}
		}
		
		return olapFactors;
	}
	
	public static boolean hasOlapFactors(Project p) {
		List olapFactors = ProjectElements.getOlapFactors(p);
		if (olapFactors.size() > 0) return true;
		else return false;
	}
	
	public static int countClipboardFactors() {
		int count = 0;
		DataFlavor fl = DataFlavor.stringFlavor;

		Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();

		// If the clipboard has no readable text, this default lacks the marker prefix and the
		// count stays 0. Otherwise each line starting with FACTOR counts, so a marker line, two
		// FACTOR lines and one other line give 2.
		String cl = "default";
		try {
			cl = (String)c.getData(fl);

		}
		catch (Exception e) {
			//ignore
		}
		if (cl.startsWith("CONSIDEOCLIPBOARD")) {
			StringTokenizer st = new StringTokenizer(cl, "\n");
			while (st.hasMoreTokens()) {
				String s = st.nextToken();
				if (s.startsWith("FACTOR")) count++; 
			}
		}
		return count;
	}

	
}
