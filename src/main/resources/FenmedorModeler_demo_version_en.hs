<?xml version='1.0' encoding='UTF-8'?>
<!DOCTYPE helpset PUBLIC "-//Sun Microsystems Inc.//DTD JavaHelp HelpSet Version 2.0//EN" "http://java.sun.com/products/javahelp/helpset_2_0.dtd">
<helpset version="2.0">
  <title>Help</title>
  <maps>
    <homeID>Intro_html</homeID>
    <mapref location="help/Map.jhm"/>
  </maps>
</helpset>
