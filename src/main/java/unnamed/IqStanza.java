/*
 * Wraps an iq XML element: it reads the id and from attributes and the query child, and maps the
 * type attribute to a numeric code.
 */
package unnamed;

import java.util.Hashtable;

public class IqStanza extends XmlNode {
   public IqStanza(XmlNode parent, Hashtable attributes) {
      super(parent, attributes);
   }

   public String getTagName() {
      return "iq";
   }

   public String getId() {
      return this.getAttribute("id");
   }

   /**
    * Maps get to 1, set to 2, result to 3 and error to 4, compared case-sensitively. A missing or
    * any other value gives -1.
    */
   public int getType() {
      String typeAttr = this.getAttribute("type");
      if (typeAttr != null) {
         if (typeAttr.equals("get")) {
            return 1;
         }

         if (typeAttr.equals("set")) {
            return 2;
         }

         if (typeAttr.equals("result")) {
            return 3;
         }

         if (typeAttr.equals("error")) {
            return 4;
         }
      }

      return -1;
   }

   public IqStanza() {
   }

   public XmlNode getQuery() {
      return this.getChild("query");
   }

   public String getFrom() {
      return this.getAttribute("from");
   }
}
