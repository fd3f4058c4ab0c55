/*
 * Handles the last tag, which may sit only directly inside a call or enum element. Construction
 * checks that placement and that the tag has no attributes, throwing ConfigurationException
 * otherwise. At run time it executes its child nodes in document order inside an enter/exit
 * bracket on the request context. When compiling, it emits a comment naming itself and then
 * compiles the same children, but only for a CodeBuilder target.
 */
package JalraTor;

import java.util.Enumeration;

public class LastTag implements CompilableNode {

   static final OperatorDef NAME_SPEC = new OperatorDef("last", "rsb:last", "api:last", "arc:last");

   private String name = null;

   private XmlNode node;

   public LastTag(XmlNode p_plannerStatementSession)
           throws ConfigurationException
   {
      node = p_plannerStatementSession;
      // name is the key OperatorDef builds for this node. It appears in every error message and is
      // the name reported to the context and the code builder.
      name = NAME_SPEC.buildKey(node);

      ParserFactory.createParser(node.getParent());

      // Only the direct parent is checked, so the tag is rejected when it sits deeper inside a
      // call, under some other element.
      if (!(node.getParent().element instanceof CallElement) && !(node.getParent().element instanceof EnumElement)) {
         throw new ConfigurationException(getName(), getName() + " can only be within " + OperatorDef.withPrefix(getName(), "call") + " or " + OperatorDef.withPrefix(getName(), "enum") + ".", node);
      }

      // A null attribute table counts the same as an empty one.
      if (p_plannerStatementSession.attributes != null && p_plannerStatementSession.attributes.size() != 0)
      {
         throw new ConfigurationException(getName(), getName() + " should not have any attributes.", node);
      }
   }

   @Override
   public void execute(RequestContext p_chPipeToExpander)
           throws ConnectorException
   {
      p_chPipeToExpander.setLocation(node.location);

      // The finally block pairs this enter with exit even when a child throws.
      p_chPipeToExpander.enter(this);

      try
      {
         Enumeration v_plannerStatementSession = node.getChildren().elements();
         while (v_plannerStatementSession.hasMoreElements())
         {
            XmlNode v_parent = (XmlNode) v_plannerStatementSession.nextElement();
            CompilableNode v_refAndObj = (CompilableNode) v_parent.element;
            // Children whose element is null are skipped rather than executed.
            if (v_refAndObj != null) {
               v_refAndObj.execute(p_chPipeToExpander);
            }

         }
      }
      catch (ConnectorException v_plannerStatementSession)
      {
         // The error is reported to the context with this tag as its source, then rethrown
         // unchanged so callers still see the failure.
         p_chPipeToExpander.onError(this, v_plannerStatementSession);
         throw v_plannerStatementSession;
      }
      finally
      {
         p_chPipeToExpander.exit(this);
      }
   }

   @Override
   public String getName()
   {
      return name;
   }

   @Override
   public void compile(SourceBuilder p_scheme) throws ConnectorException
   {
      if (p_scheme instanceof CodeBuilder)
      {
         writeChildren((CodeBuilder) p_scheme);
      }
      else
      {
         // Any builder other than a CodeBuilder is told this tag is unsupported, and no output is
         // produced.
         p_scheme.unsupported(getName());
      }
   }

   private void writeChildren(CodeBuilder p_scheme) throws ConnectorException {
      // The comment naming the tag precedes the children's code. Children with a null element add
      // nothing.
      p_scheme.comment(getName()).newLine();

      Enumeration v_plannerStatementSession = node.getChildren().elements();
      while (v_plannerStatementSession.hasMoreElements())
      {
         XmlNode v_parent = (XmlNode) v_plannerStatementSession.nextElement();
         CompilableNode v_refAndObj = (CompilableNode) v_parent.element;
         if (v_refAndObj != null) {
            v_refAndObj.compile(p_scheme);
         }

      }

   }
}
