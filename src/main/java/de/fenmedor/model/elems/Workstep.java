/*
 * Holds one step of a guided workflow: texts that describe and guide the step, the role name of
 * the tool to show, and the name and argument of an action to run when the step starts. activate
 * builds that action through the screen's action registry, fires it, reports failures through the
 * error handler and then selects the tool. Every setter except setChangedByUndo fires a property
 * change event, so listeners see edits.
 */
package de.fenmedor.model.elems;

import de.fenmedor.gui.ScreenState2;
import de.fenmedor.model.OverlayMap;
import de.fenmedor.model.visitors.ElementVisitor2;
import de.fenmedor.util.LogConfigurator;

import java.awt.event.ActionEvent;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;

public class Workstep extends Group {

  /**
   * Starts true and changes only through setChangedByUndo, which fires no event.
   */
  private boolean changedByUndo = true;

  private String description;

  private String toolRoleName; // was bedeutet dieser Step ...

  private String openAction; // was geschieht beim Start dieses Steps ...
  private String openActionArg;// ihre Argumente

  private String guidance; // Wie gehe ich vor
  private String moreInfo; // detaillierte Fachlichkeit
  private String howto; // was ist wo zu tun - bezieht sich auf Screen -> Selektion zeigen

  private Logger logger = Logger.getLogger(this.getClass().getPackage().getName());
  /**
   * Name and flag pairs overlaid on the parent's properties, covering the name and the step's
   * editable texts.
   */
  private static final String[] propertyMetadata = new String []
 {"name", "BCX", "description", "BCX", "toolRoleName", "BCX", "openAction", "BCX", "openActionArg", "BCX", "guidance", "BCX", "moreInfo", "BCX", "howto", "BCX"};

  @Override
  public Map getPropertyNames() {
    // Built once and cached in the inherited propertyNameMap.
    if (propertyNameMap == null) {
      OverlayMap map = new OverlayMap(super.getPropertyNames(),propertyMetadata);
      propertyNameMap = map;
    }
    return propertyNameMap;
  }

  /**
   * Runs the open action if one is set, then selects the tool for toolRoleName. An unknown action
   * name, or any exception while creating or running the action, is reported to the error handler,
   * and the tool is still selected afterwards.
   */
  public void activate(ScreenState2 scr) {
    logger.fine("activating "+this.toolRoleName+" / "+this.openAction);
    try {
      if (openAction != null) {
        logger.fine("found openaction "+openAction+"("+openActionArg+")");
        // The registry builds the action from its name and argument string.
        Action action = scr.getActionRegistry().createAction(openAction,openActionArg);
        if (action == null) {
          LogConfigurator.getErrorHandler().systemError("Workstep.Unknown_action_for_opening_{0}", openAction, null);
        } else {
          if (logger.isLoggable(Level.FINEST)){
            logger.log(Level.FINEST,"open={0} openAction={1} openActionArg={2}",
            new Object[]{action, openAction, openActionArg});
          }
          // The event carries this step as source, id -1 and the action name as command.
          action.actionPerformed(new ActionEvent(this,-1,openAction));
        }
      }
      if (openAction == null){
      logger.fine("no openAction in "+this);
      }
    } catch (Exception e) {
      LogConfigurator.getErrorHandler().systemError("Workstep.couldnt.activate.because{0}", new Object[]{e.getMessage()}, e);
    }
    // Reached in every case, including after a missing or failed action.
    scr.selectTool(toolRoleName);
  }

  public String getToolRoleName() {
    return toolRoleName;
  }

  public void setGuidance(String newGuidance) {
    String oldValue = guidance;
    guidance = newGuidance;
    handlePropertyChange("guidance",oldValue,newGuidance);
  }

  public void setHowto(String newHowTo) {
    String oldValue = howto;
    howto = newHowTo;
    handlePropertyChange("howto",oldValue,newHowTo);
  }

  public void setMoreInfo(String newMoreInfo) {
    String oldValue = moreInfo;
    moreInfo = newMoreInfo;
    handlePropertyChange("moreInfo",oldValue,newMoreInfo);
  }

  public void setToolRoleName(String newToolRoleName) {
    String oldValue = toolRoleName;
    toolRoleName = newToolRoleName;
    handlePropertyChange("toolRoleName",oldValue,newToolRoleName);
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String newDescription) {
    String oldValue = description;
    description = newDescription;
    handlePropertyChange("description",oldValue,newDescription);
  }

  public String getGuidance() {
    return guidance;
  }

  public String getHowto() {
    return howto;
  }

  public String getMoreInfo() {
    return moreInfo;
  }

  public String getOpenAction() {
    return openAction;
  }

  public String getOpenActionArg() {
    return openActionArg;
  }

  public void setOpenAction(String newOpenAction) {
    String oldValue = openAction;
    openAction = newOpenAction;
    handlePropertyChange("openAction",oldValue,newOpenAction);
  }

  public void setOpenActionArg(String newOpenActionArg) {
    String oldValue = openActionArg;
    openActionArg = newOpenActionArg;
    handlePropertyChange("openActionArg",oldValue,newOpenActionArg);
  }

  @Override
  public void accept(ElementVisitor2 visitor) {
    visitor.visitWorkstep(this);
  }

  public boolean isChangedByUndo() {
    return changedByUndo;
  }

  public void setChangedByUndo(boolean changedByUndo) {
    this.changedByUndo = changedByUndo;
  }

}
