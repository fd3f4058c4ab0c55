/*
 * Script try node. The constructor rejects any attributes, and addChild moves catch and finally
 * children out of the XML node, so only body steps remain as children. execute runs the body and
 * passes any failure through the handlers until one handles it. The finally block always runs, and
 * an error that escapes is reported to the context before it is rethrown. compile emits the same
 * structure as Java source.
 */
package JalraTor;

import java.util.Enumeration;
import java.util.Vector;

public class TryStatement implements CompilableNode, NamedNode {
   /**
    * The four tag spellings this node answers to; the node's name is built from them and the XML
    * node.
    */
   static final OperatorDef NAMES = new OperatorDef("try", "rsb:try", "api:try", "arc:try");
   private String name;
   private Vector handlers;
   private XmlNode node;
   private FinallyElement finallyBlock;

   public TryStatement(XmlNode node) throws ConfigurationException {
      this.name = null;
      this.finallyBlock = null;
      this.node = node;
      this.name = NAMES.buildKey(node);
      this.handlers = new Vector();
      if (node.attributes != null && node.attributes.size() != 0) {
         throw new ConfigurationException(this.getName(), this.getName() + " should not have any attributes.", this.node);
      }
   }

   @Override
   public void execute(RequestContext settings) throws ConnectorException {
      settings.setLine(this.node.line);
      settings.enter(this);

      try {
         // The inner try covers the body, while the outer catch also receives errors rethrown by
         // handlers or thrown by the finally block, so those reach settings.onError too.
         try {
            Enumeration it = this.node.getChildren().elements();

            while(it.hasMoreElements()) {
               CompilableNode child = (CompilableNode)((XmlNode)it.nextElement()).element;
               if (child != null) {
                  child.execute(settings);
               }
            }
         } catch (ConnectorException ex) {
            this.handleFailure(ex, settings);
         } catch (Exception ex) {
            // Any other exception becomes a ConnectorException with code system, so handlers only
            // ever see ConnectorException.
            this.handleFailure(new ConnectorException("system", DataException.messageOf(ex)), settings);
         } finally {
            // Runs whether the body succeeded, a handler absorbed the failure, or handleFailure
            // rethrew it.
            if (this.finallyBlock != null) {
               this.finallyBlock.execute(settings);
            }

         }
      } catch (ConnectorException ex) {
         settings.onError(this, ex);
         throw ex;
      } finally {
         // Pairs with the enter call above on every path.
         settings.exit(this);
      }

   }

   private void handleFailure(ConnectorException ex, RequestContext settings) throws ConnectorException {
      boolean safe = false;
      int i = 0;

      // Handlers run in the order they were added, and each receives the exception before it
      // executes. The loop stops at the first handler that reports isHandled; e.g. if the second
      // of three handles it, the third never runs. With no handlers, or none handling it, the
      // original exception is rethrown.
      while(i < this.handlers.size()) {
         CatchElement handler = (CatchElement)this.handlers.elementAt(i);
         handler.setException(ex);
         handler.execute(settings);
         safe = handler.isHandled();
         if (!safe) {
            ++i;
         } else {
            break;
         }
      }

      if (!safe) {
         throw ex;
      }
   }

   @Override
   public void addChild(XmlNode node) throws ConfigurationException {
      if (node.element instanceof CatchElement) {
         // Removed from the node so the body loops in execute and generateJava never run it as a
         // step.
         this.node.removeChild(node);
         this.handlers.addElement(node.element);
      } else if (node.element instanceof FinallyElement) {
         // A second finally child is a configuration error; other child types stay in place as
         // body steps.
         if (this.finallyBlock != null) {
            String scriptName = OperatorDef.withPrefix(this.getName(), "script");
            throw new ConfigurationException(scriptName, OperatorDef.withPrefix(this.getName(), "finally") + " can not be repeated within a " + OperatorDef.withPrefix(this.getName(), "script") + " section.", this.node);
         }

         this.finallyBlock = (FinallyElement)node.element;
         this.node.removeChild(node);
      }

   }

   @Override
   public String getName() {
      return this.name;
   }

   @Override
   public void compile(SourceBuilder builder) throws ConnectorException {
      if (builder instanceof CodeBuilder) {
         this.generateJava((CodeBuilder)builder);
      } else {
         builder.unsupported(this.getName());
      }

   }

   private void generateJava(CodeBuilder code) throws ConnectorException {
      code.comment(this.getName()).newLine();
      code.append("try {").newLine().indent();
      Enumeration it = this.node.getChildren().elements();

      while(it.hasMoreElements()) {
         CompilableNode child = (CompilableNode)((XmlNode)it.nextElement()).element;
         if (child != null) {
            child.compile(code);
         }
      }

      code.outdent().append("} catch(Exception ex) {").newLine().indent();
      // The exception and flag variable names are reserved from the builder and released once the
      // generated catch block ends.
      String exrName = code.newVariable("exr");
      code.append("RSBException " + exrName + " = null").endStatement();
      code.append("if (ex instanceof RSBException) " + exrName + " = (RSBException) ex").endStatement();
      code.append("else " + exrName + " = new RSBException(\"system\",ex./*@*/getMessage()/*@*//*#Message#*/)").endStatement().newLine();
      code.append("boolean ").append(code.newVariable("caughtEx")).append(" = false").endStatement();
      int i;
      if (this.handlers.size() > 0) {
         for(i = 0; i < this.handlers.size(); ++i) {
            CatchElement handler = (CatchElement)this.handlers.elementAt(i);
            handler.compile(code);
         }
      }

      code.append("if(!").append(code.getVariable("caughtEx")).append(") throw ").append(code.getVariable("exr")).endStatement();
      code.releaseVariable("caughtEx");
      code.releaseVariable("exr");
      code.outdent().append("} finally {").newLine().indent();
      // The generated finally block is written even when it is empty.
      if (this.finallyBlock != null) {
         this.finallyBlock.compile(code);
      }

      code.outdent().append("}").newLine();
   }

}
