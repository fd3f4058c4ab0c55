package JalraTor;

/**
 * Script node for a continue keyword; executing or emitting it always ends in a thrown continue
 * exception that an enclosing loop handles.
 */
public class ContinueStatement implements CompilableNode
{
  static final OperatorDef KEYWORD = new OperatorDef("continue", "rsb:continue", "api:continue", "arc:continue");
  
  private String name = null;
  private XmlNode node;
  
  public ContinueStatement(XmlNode block)
    throws ConfigurationException
  {
    this.node = block;
    
    this.name = KEYWORD.buildKey(block);
    // The keyword takes no attributes, so any attribute is a configuration error.
    if ((block.attributes != null) && (block.attributes.size() != 0)) {
      throw new ConfigurationException(getName(), getName() + " should not have any attributes.", this.node);
    }
  }
  
  @Override
  public void execute(RequestContext settings) throws ConnectorException
  {
    settings.setLocation(this.node.location);
    settings.enter(this);
    // The throw sits inside try so leave runs and the enter/leave pair stays balanced even though
    // execute never returns normally.
    try
    {
      throw new ContinueException(this.node);
    }
    finally
    {
      settings.exit(this);
    }
  }
  
  @Override
  public String getName()
  {
    return this.name;
  }
  
  @Override
  public void compile(SourceBuilder builder)
    throws ConnectorException
  {
    if ((builder instanceof CodeBuilder)) {
      emitContinue((CodeBuilder)builder);
    } else {
      builder.unsupported(getName());
    }
  }
  
  private void emitContinue(CodeBuilder builder)
    throws ConnectorException
  {
    // The node is emitted first so the generated code carries its source position before the throw
    // statement.
    if (this.node != null) {
      builder.appendValue(this.node).newLine();
    }
    builder.append("throw new RSBContinueException(null)").endStatement();
  }
}
