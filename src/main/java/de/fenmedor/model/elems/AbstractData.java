/*
 * Keeps importer configurations as Param subtrees under this group and holds a reference to
 * another model element. Each configuration is a Param named "Importer" whose value is the
 * importer name. Its children are "Table", one child per import key naming a source column, and
 * for some importers "importLocation" and "addData". getImporterConfiguration reads such a subtree
 * into a settings object that checks table and column choices against the data source through
 * getTables, getColumnNames and validateConnection. setImporterConfiguration writes one back
 * inside an undo transaction.
 */
package de.fenmedor.model.elems;

import de.fenmedor.gui.tools.importing.wizard.general.ImporterSettings;
import de.fenmedor.methods.importer.FactorImporter;
import de.fenmedor.methods.importer.FactorValueImporter;
import de.fenmedor.methods.importer.SubsystemImporter;
import de.fenmedor.methods.importer.Importer;
import de.fenmedor.undo.UndoTransaction;
import de.fenmedor.undo.UndoStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractData extends Group implements IData
{
    private Element2 ref;

    /**
     * putMapping sets this when the current table's column names cannot be read. It belongs to
     * this element, so from then on every settings object made here ignores new mappings, and
     * nothing in this class sets it back to false.
     */
    public boolean lookupFailed = false;

    public ImporterSettings getImporterConfiguration(Importer importer)
    {
	ImporterSettings is = new ImporterSettings()
	{
	    private Importer importer;
	    private String table;
	    private HashMap settings = new HashMap();

	    public String[] getKeys()
	    {
		return (String[]) settings.keySet().toArray(new String[0]);
	    }

	    // Values come first in the argument order. Pairs are taken by index up to the shorter
	    // array, so three keys and two values give two mappings. Each pair goes through
	    // putMapping, which needs the table to be set beforehand.
	    public void setMappings(String[] value, String[] key)
	    {
		int l = Math.min(key.length, value.length);

		settings.clear();
		for (int i = 0; i < l; i++)
		{
		    this.putMapping(key[i], value[i]);
		}
	    }

	    public Importer getImporter()
	    {
		return this.importer;
	    }

	    public void setImporter(Importer importer1)
	    {
		this.importer = importer1;
	    }

	    public String getTable()
	    {
		return this.table;
	    }

	    public void setTable(String s)
	    {
		// A table not among getTables() is ignored and the previous table stays; with no usable
		// connection every name passes. The connection is checked before the tables are listed,
		// as a closed one lists none.
		if (validateConnection() != null || this.containsColumn(getTables(), s))
		    this.table = s;
	    }

	    public String getMapping(String key)
	    {
		if (key == null)
		{
		    return null;
		}
		return (String) this.settings.get(key);
	    }

	    // key1 is the column name. The mapping is stored only if it names a column of the current
	    // table; if that table's columns cannot be read at all, the mapping is dropped and
	    // lookupFailed is set.
	    public void putMapping(String key, String key1)
	    {
		String tableNames[];

		if ((key == null) || lookupFailed)
		{
		    return;
		}

		tableNames = getColumnNames(this.table);
		if (tableNames != null)
		{
		    if (this.containsColumn(tableNames, key1))
		    {
			this.settings.put(key, key1);
		    }
		} else
		{
		    lookupFailed = true;
		}
	    }

	    private boolean containsColumn(String[] columnname, String key)
	    {
		// Without a valid connection the names cannot be checked, so every name is accepted
		if (validateConnection() != null)
		    return true;

		if ((key == null) || (columnname == null))
		    return false;

		for (int i = 0; i < columnname.length; i++)
		{
		    if (key.equals(columnname[i]))
		    {
			return true;
		    }
		}
		return false;
	    }
	};
        // Finds the stored Param for this importer by name; if several match, the last one wins.
        Param param1 = null;
	List list =  this.getElementsByName("Importer");
	    for (Iterator i = list.iterator(); i.hasNext();)
	    {
		Param importer1 = (Param) i.next();
		if (importer.getImporterName().equals(importer1.getValue()))
		    param1 = importer1;
	    }
	// The importer is set before the early return, so settings with no stored configuration still
	// carry it.
	is.setImporter(importer);

	if (param1 == null)
	    return is;

	// The table is set before the mappings because putMapping checks columns against it; only the
	// first Table child counts.
	List list2 = param1.getElementsByName("Table");
	if (!list2.isEmpty())
	{
	    String configTable = ((Param)list2.get(0)).getValue();
	    is.setTable(configTable);
	}

	// Only children named after the importer's own keys are collected. A key stored twice yields
	// two pairs and setMappings keeps the later one, so keys A, A with columns x, y end as A to y
	// if y passes the column check.
	String[] allkeys = importer.getImportKeys();
	List foundKeys = new ArrayList();
	List foundValues = new ArrayList();
	for (int i = 0; i < allkeys.length; i++)
	{
	    String importerKey = allkeys[i];
	    List possibleMatches = param1.getElementsByName(importerKey);
	    for (Iterator it = possibleMatches.iterator(); it.hasNext(); )
	    {
		Param param = (Param)it.next();
		foundKeys.add(allkeys[i]);
		foundValues.add(param.getValue());
	    }
	}

	is.setMappings(this.createStringArray(foundValues), this.createStringArray(foundKeys));


	// The importer name selects the cast. The referenced element of the first importLocation child
	// becomes the import target, and an ArrowImporter takes nothing extra.
	if ("SubsystemImporter".equals(importer.getImporterName()))
	{
	    List targets = param1.getElementsByName("importLocation");
	    if (!targets.isEmpty())
	    {
		Param target = (Param)targets.get(0);
		SubsystemImporter imp = (SubsystemImporter)importer;
		imp.setContext(target.getRef());
	    }
	}
	else if ("FactorImporter".equals(importer.getImporterName()))
	{
	    List targets = param1.getElementsByName("importLocation");
	    if (!targets.isEmpty())
	    {
		Param target = (Param)targets.get(0);
		FactorImporter imp = (FactorImporter)importer;
		imp.setTargetSubsystem( (Subsystem)target.getRef());
	    }
	}
	else if ("ArrowImporter".equals(importer.getImporterName()))
	{
	}
	else if ("FactorValueImporter".equals(importer.getImporterName()))
	{
	    List targets = param1.getElementsByName("importLocation");
	    if (!targets.isEmpty())
	    {
		Param target = (Param)targets.get(0);
		FactorValueImporter imp = (FactorValueImporter)importer;
		imp.setTargetFactor( (Factor)target.getRef());
	    }
	    List b = param1.getElementsByName("addData");
	    if (!b.isEmpty())
	    {
		Param target = (Param)b.get(0);
		FactorValueImporter imp = (FactorValueImporter)importer;
		// Only the exact text "true" turns keeping values on.
		boolean value = "true".equals(target.getValue());
		imp.setKeepValues(value);
	    }
	}

	return is;
    }

    private String[] createStringArray(List l)
    {
	String[] res = new String[l.size()];
	for (int i = 0; i < res.length; i++)
	{
	    res[i] = (String)l.get(i);
	}
	return res;
    }

    /**
     * The edit goes into the project's undo storage, or into a fresh one when there is no project,
     * so it always runs in a transaction. Any failure, a null importer included, goes to abort,
     * and end runs in every case.
     */
    public void setImporterConfiguration(ImporterSettings is)
    {
	Importer importer = is.getImporter();

	Project project = getProject();
	UndoStorage storage;
	if (project != null)
	{
	    storage = project.getStorage();
	}
	else
	{
	    storage = new UndoStorage();
	}
	
	UndoTransaction uta = storage.createEdit("AbstractData - importerconfiguration", true);
	
	try
	{

	    if (importer == null)
	    {
		throw new Exception("Importer was null");
	    }
	    // Every stored configuration with the same importer name is removed before the new one is
	    // added.
	    List list = this.getElementsByName("Importer");
	    for (Iterator i = list.iterator(); i.hasNext();)
	    {
		Param importer1 = (Param) i.next();
		if (importer.getImporterName().equals(importer1.getValue()))
		    removeElement(importer1);
	    }

	    this.createNewParam(is);
	} catch (Throwable t)
	{
	    uta.abort(t, null);
	} finally
	{
	    uta.end();
	}
    }

    /**
     * Builds the subtree that getImporterConfiguration reads back. The Table value is null if no
     * table was accepted, and the mapping children follow getKeys, whose hash-map order is not
     * fixed.
     */
    private void createNewParam(ImporterSettings is)
    {
	Importer importer = is.getImporter();

	Param newParam = new Param();
	this.addElement(newParam);
	newParam.setName("Importer");
	newParam.setValue(importer.getImporterName());

	Param configTable = new Param();
	newParam.addElement(configTable);
	configTable.setName("Table");
	configTable.setValue(is.getTable());

	String[] keys = is.getKeys();
	if (keys != null)
	{
	    for (int i = 0; i < keys.length; i++)
	    {
		String key = keys[i];
		Param configMapping = new Param();
		newParam.addElement(configMapping);
		configMapping.setName(key);
		configMapping.setValue(is.getMapping(key));
	    }
	}

	if ("SubsystemImporter".equals(importer.getImporterName()))
	{
	    Param target = new Param();
	    newParam.addElement(target);
	    // The entry is named last: a listener woken by the name reads the settings back and
	    // finds them whole, not an empty location it would set on the importer.
	    Element2 ss = ((SubsystemImporter)importer).getContext();
	    target.setRef(ss);
	    target.setName("importLocation");
	}
	else if ("FactorImporter".equals(importer.getImporterName()))
	{
	    Param target = new Param();
	    newParam.addElement(target);
	    Subsystem ss = ((FactorImporter)importer).getTargetSubsystem();
	    target.setRef(ss);
	    target.setName("importLocation");
	}
	else if ("ArrowImporter".equals(importer.getImporterName()))
	{
	}
	else if ("FactorValueImporter".equals(importer.getImporterName()))
	{
	    Param target = new Param();
	    newParam.addElement(target);
	    de.fenmedor.model.elems.Factor f = ((FactorValueImporter)importer).getTargetFactor();
	    target.setRef(f);
	    target.setName("importLocation");
	    Param b = new Param();
	    newParam.addElement(b);
	    // Stored as "true" or "false" to match the exact comparison made when the configuration is
	    // read back.
	    String value = "false";
	    boolean addData = ((FactorValueImporter)importer).getKeepValues();
	    if (addData)
	        value = "true";
	    b.setValue(value);
	    b.setName("addData");
	}
    }

    public Element2 getRef()
    {
	return ref;
    }

    /**
     * Moves this element's back-reference from the old target to the new one, then fires "ref".
     * The new target's name is written straight into the field, so no "name" event fires; clearing
     * the ref leaves the name as it was.
     */
    public void setRef(Element2 newRef)
    {
	Element2 oldRef = this.ref;
	if (oldRef != null)
	    ((INodeSupport)oldRef).removeReference(this);
	
	this.ref = newRef;
	if (newRef != null)
	{
	    this.name = newRef.getName();
	    ((INodeSupport)newRef).addReference(this);
	}
	handlePropertyChange("ref", oldRef, newRef);
    }

}
