/*
 * Component reporting the fixed role "Customization", whatever "Role" property is configured.
 */
package de.fenmedor;

class Customization extends AbstractComponent implements Customizable {

   @Override
   public String getRole() {
      return "Customization";
   }

}
