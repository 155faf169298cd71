/*
 * Project is the root group of a project. Its constructor creates an UndoStorage, and clones share
 * that storage. It holds the version, the signature text, three font sizes, a tree depth setting
 * and a relative data directory. Accessors for singleton children such as Description or Scenarios
 * return the first child of their class. setName also passes the name on to the model of the
 * default scenario. A list of model listeners is created on first use.
 */
package de.fenmedor.model.elems;

import de.fenmedor.ModelerSettings;
import de.fenmedor.i18n.I18N;
import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.SubsystemChangeListener;
import de.fenmedor.model.visitors.ElementVisitor2;
import de.fenmedor.undo.UndoStorage;
import de.fenmedor.util.LogConfigurator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Wurzelelement eines Projekts mit Versionsangabe, Signatur, Schriftgrößen und
 * relativem Projektverzeichnis.
 */

public class Project extends Group {

    /**
     * Stays null until the first addModelListener call, so getModelListeners can return null.
     */
    private List modelListeners;

    /**
     * Pairs of a property name and its code string, overlaid on the superclass map by
     * getPropertyNames.
     */
    private final static String[] propertyNames = new String[]{ "name", "CX", "version",
            "CX",
            "boxFontsize", "BCX",
            "labelFontsize", "BCX",
            "arrowFontsize", "BCX",
            "sign", "BX",
            "maxTree", "X"
    };
    
    /**
     * Empty means no relative directory is set. Once one is set, the setter keeps it ending with
     * File.separator.
     */
    private String relativeDirectory = "";
    private String version = "", sign = "newProject";
    private int    boxFontsize = 12, labelFontsize = 18, arrowFontsize = 12;
    private int maxTree = -1;  // Bauminhalt Tiefe 

    /**
     * {@inheritDoc}
     */
    @Override
    public Element2 deepClone()
    {
        Element2 clone = super.deepClone();
        // The clone shares this project's undo storage instead of getting a new one.
        clone.setStorage( getStorage() );
        return clone;
    }

    /**
     * Verknüpft die Properties dieses Elements mit denen der Oberklasse.
     */
    @Override
    public Map getPropertyNames()
    {
        if ( propertyNameMap == null ) {
            propertyNameMap = new OverlayMap( super.getPropertyNames(), propertyNames );
        }
        return propertyNameMap;
    }

    public Project()
    {
        // Each new project gets its own undo storage.
        setStorage( new UndoStorage() );
    }

    public Description getDescription()
    {
        // Each of these accessors returns the first child of its class, or null when there is
        // none.
        List descriptions = getElementsByClass( Description.class );
        if ( descriptions.size() >= 1 )
            return (Description) descriptions.get( 0 );
        else
            return null;
    }

    public Exchange getExchange()
    {
        List exchange = getElementsByClass( Exchange.class );
        if ( !exchange.isEmpty() ) {
            return (Exchange) exchange.get( 0 );
        }
        else {
            return null;
        }
    }

    public Signature getSignature()
    {
        List signature = getElementsByClass( Signature.class );
        if ( !signature.isEmpty() ) {
            return (Signature) signature.get( 0 );
        }
        else {
            return null;
        }
    }

    public Exploration getExploration()
    {
        List exploration = getElementsByClass( Exploration.class );
        if ( exploration.size() >= 1 )
            return (Exploration) exploration.get( 0 );
        else
            return null;
    }

    public Discussion getDiscussion()
    {
        List discussion = getElementsByClass( Discussion.class );
        if ( discussion.size() >= 1 )
            return (Discussion) discussion.get( 0 );
        else
            return null;
    }

    public Workstep getWorkflow()
    {
        List workstep = getElementsByClass( Workstep.class );
        if ( workstep.size() >= 1 )
            return (Workstep) workstep.get( 0 );
        else
            return null;
    }

    public Scenarios getScenarios()
    {
        List scenarios = getElementsByClass( Scenarios.class );
        if ( scenarios.size() >= 1 ) {
            return (Scenarios) scenarios.get( 0 );
        }
        else {
            // Unlike the other accessors, a missing Scenarios child is also reported as a system
            // error before null is returned.
            LogConfigurator.getErrorHandler().systemError("Project.couldnt_find_any_scenarios_in_project", (Object) null, (Throwable) null);
        }
        return null;
    }

    @Override
    public void accept( ElementVisitor2 visitor )
    {
        visitor.visitProject( this );
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion( String version )
    {
        String oldValue = this.version;
        this.version = version;
        handlePropertyChange( "version", oldValue, this.version );
    }

    public String getSign()
    {
        return sign;
    }

    public void setSign( String signature )
    {
        String oldValue = this.sign;
        this.sign = signature;
        handlePropertyChange( "sign", oldValue, this.sign );
    }

    /**
     * Returns the relativeDirectory.
     */
    public String getRelativeDirectory()
    {
        // When relative data is turned off, "" is returned and the stored directory is kept
        // unchanged.
        if ( ModelerSettings.isRelativeData() ) {
            return relativeDirectory;
        }
        else {
            return "";
        }
    }

    /**
     * Setzt das relative Projektverzeichnis und kopiert auf Wunsch die Dateien des alten
     * Verzeichnisses dorthin.
     */
    public void setRelativeDirectory( String directory, boolean copyLinkedFiles )
    {
        if ( directory != null ) {
            final String old = relativeDirectory;
            // A new directory that starts with a non-empty old one is refused, for example
            // "data/sub" when the old one is "data/". A user error is reported and nothing
            // changes.
            if ( directory.startsWith( old ) && !old.equals( "" ) ) {
                LogConfigurator.getErrorHandler().userError("Project.Path.File.noMove", (Object) null);
                return;
            }
            this.relativeDirectory = directory;
            if ( directory.length() > 0 ) {
                File dir = new File( relativeDirectory );
                // mkdir creates only the last path level, so the parent directory must already
                // exist.
                dir.mkdir();
                if ( copyLinkedFiles ) {
                    File olddir = new File( old );
                    // Quelldokumenten in neue Speicherort kopieren.
                    if ( olddir.exists() && olddir.isDirectory() ) {
                        String[] file = olddir.list();
                        if ( file.length > 0 ) {
                            if ( dir.exists() && dir.isDirectory() ) {
                                for ( int i = 0; i < file.length; i++ ) {
                                    try {
                                        // The entry path is old plus the entry name, which relies
                                        // on old ending with the separator that this method
                                        // appends.
                                        File scr = new File( old + file[i] );
                                        if ( scr.isDirectory() ) {
                                            // Subdirectories are copied recursively. Plain files
                                            // are copied into the new directory with their
                                            // modification date kept.
                                            FileUtils.copyDirectory( scr, new File(
                                                    relativeDirectory + File.separator +
                                                            file[i] ) );
                                        } else if (scr.exists()) {
                                            FileUtils
                                            .copyFileToDirectory(
                                                                 scr, new File( relativeDirectory ),
                                                                 true );
                                        }
                                    }
                                    catch ( IOException ex ) {
                                        // A failed entry is reported, and the loop goes on with
                                        // the remaining entries.
                                        LogConfigurator.getErrorHandler().userError("HyperlinkControl.File.noMove", new Object[]{ ex.getMessage() });
                                    }
                                }
                            }
                        }
                    }
                }
                // Anpassung des Pfads.
                if ( dir.exists() ) {
                    // If the directory exists, a separator is appended. If it is missing, the
                    // setter goes back to the old value, so a failed mkdir leaves the project
                    // unchanged.
                    relativeDirectory += File.separator;
                }
                else {
                    relativeDirectory = old;
                }
            }
        }
        else {
            if ( relativeDirectory.length() > 0 ) {
                // File.delete removes a directory only when it is empty, so a directory with files
                // stays on disk.
                new File( relativeDirectory ).delete();
            }
            relativeDirectory = "";
        }
    }

    /**
     * Ein leerer Name wird durch den Default-Namen ersetzt. Der Name wird auch an das
     * Modell des Default-Szenarios weitergegeben.
     */
    @Override
    public void setName( String name )
    {
        // The old name is read before anything changes, so it can be compared with the default
        // name.
        String oldName = getName().trim();
        if ( name.trim().equals( "" ) ) {
            name = I18N.get( "Model" ).getString( "Project.default_name" );
            if ( oldName.equals( name ) ) {
                // When the old name already equals the default, an empty name is set first and
                // then the default.
                super.setName( "" );
            }
        }
        super.setName( name );
        List scenarios = getElementsByClass( Scenarios.class );
        if ( scenarios.size() >= 1 ) {
            Scenario scenario = ( (Scenarios) scenarios.get( 0 ) ).getDefaultScenario();
            if ( scenario != null ) {
                // The model of the default scenario gets the same name, including a substituted
                // default name.
                scenario.getModel().setName( name );
            }
        }
    }

    public int getBoxFontsize()
    {
        return boxFontsize;
    }

    public void setBoxFontsize( int size )
    {
        int oldValue = boxFontsize;
        boxFontsize = size;
        // The int values are boxed so that the property event can carry them.
        handlePropertyChange( "boxFontsize", new Integer(oldValue), new Integer(boxFontsize) );
    }

    public int getLabelFontsize()
    {
        return labelFontsize;
    }

    public void setLabelFontsize( int size )
    {
        int oldValue = labelFontsize;
        labelFontsize = size;
        handlePropertyChange( "labelFontsize", new Integer(oldValue), new Integer(labelFontsize) );
    }

    public int getArrowFontsize()
    {
        return arrowFontsize;
    }

    public void setArrowFontsize( int size )
    {
        int oldValue = arrowFontsize;
        arrowFontsize = size;
        handlePropertyChange( "arrowFontsize", new Integer(oldValue), new Integer(arrowFontsize) );
    }
    
    public int getMaxTree() {
        return maxTree;
    }

    public void setMaxTree( int maxTree ) {
        // Unlike the font size setters, this setter fires no property event.
        this.maxTree = maxTree;
    }

    public void addModelListener( SubsystemChangeListener modelListener )
    {
        if ( modelListeners == null )
            modelListeners = new ArrayList();
        // Duplicates are allowed, and remove takes away only one occurrence.
        modelListeners.add( modelListener );
    }

    public void removeModelListener( SubsystemChangeListener modelListener )
    {
        if ( modelListeners != null )
            modelListeners.remove( modelListener );
    }

    public List getModelListeners()
    {
        return this.modelListeners;
    }
    
}
