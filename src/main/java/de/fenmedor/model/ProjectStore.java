package de.fenmedor.model;

import de.fenmedor.Lifecycle;
import de.fenmedor.Resources;
import de.fenmedor.model.elems.Element2;
import de.fenmedor.model.elems.Project;
import de.fenmedor.model.elems.Workstep;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Lädt und speichert Projekte.
 */
public interface ProjectStore extends Lifecycle {

    /**
     * Taken from Resources once, when the interface is initialized.
     */
    String appName = Resources.getInternalVersion();

    /**
     * Das Verzeichnis "files" im Arbeitsverzeichnis.
     */
    String filesDirectory = System.getProperty ("user.dir") + File.separator
                            + "files";

    /**
     * @return path    Absoluter Pfad des Projektes
     */
    String getPath();

    /**
     * @return directory    Absoluter Pfad des Projekte-Verzeichnis
     */
    String getDirectory();

    /**
     * Prüft, ob das Projekt schreibgeschützt ist.
     *
     * @return true, wenn das Projekt schreibgeschützt ist
     */
    boolean isReadOnly();

    /**
     * Prüft, ob das Modell gültig ist.
     *
     * @return true, wenn das Modell gültig ist
     */
    boolean isValid();

    /**
     * Besorgt das vom Laden erzeugte Projekt.
     *
     * @return das erzeugte Projekt
     */
    Project getProject();

    /**
     * Gibt den Projektnamen zurück.
     * @return Name des Projektes
     */
    String getProjectName();

    /**
     * Lädt das Projekt.
     *
     * @param projectPath    Pfad des Projektes
     * @throws InvalidXmlException wenn das Projekt inkonsistent ist
     * @throws IOException
     */
    void loadProject(String projectPath)
            throws InvalidXmlException, IOException;

    /**
     * Lädt die Datei als ein Modell-Element.
     *
     * @param elementName    Dateiname des zu erzeugenden Elementes.
     * @return  das Modell-Element
     */
    Element2 loadElement(String elementName)
            throws InvalidXmlException, IOException;

    /**
     * Speichert Das Projekt unter dem angegebenen Namen ab.
     */
    void saveProject(Project project, String projectName);

    /**
     * Writes the project to the given stream rather than to a path in the store.
     */
    void exportProject(Project project, OutputStream out);

    /**
     * Gibt den verwendeten Workstep zurück.
     */
    Workstep getWorkstep();

    /**
     * Liest den Text zum angegebenen Namen.
     *
     * @param filename  Name der Datei.
     * @return  der Text
     */
    String readText(String filename)
                throws InvalidXmlException, IOException;
}
