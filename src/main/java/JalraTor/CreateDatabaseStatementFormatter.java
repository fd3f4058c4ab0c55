/*
 * Renders a CREATE DATABASE statement as text: optional IF NOT EXISTS, the database name, then the
 * properties as name = 'value' pairs separated by commas. Other statement types give an empty
 * string.
 */
package JalraTor;

final class CreateDatabaseStatementFormatter extends AbstractStatementHolder
{
  @Override
  public String getDescription()
  {
    if (!(this.statement instanceof CreateDatabaseStatement)) {
      return "";
    }
    CreateDatabaseStatement createStatement = (CreateDatabaseStatement)this.statement;
    StringBuilder builder = new StringBuilder();
    builder.append("CREATE DATABASE ");
    if (createStatement.isIfNotExists())
      builder.append("IF NOT EXISTS ");
    builder.append(createStatement.getDatabaseName());
    StringBuilder options = new StringBuilder();
    for (int i = 0; i < createStatement.propertyCount(); i++)
    {
      if (options.length() > 0)
        options.append(", ");
      NameValue2 property = createStatement.getProperty(i);
      options.append(property.name).append(" = '");
      // Only a property named DBURL has its value cast to String and masked with SENSITIVE_PARAMS.
      // For example, properties A=1 and B=x yield CREATE DATABASE db A = '1', B = 'x'.
      if (StringUtils3.areEqual("DBURL", property.name))
        options.append(StringUtils3.maskSensitiveParams((String)property.value, SENSITIVE_PARAMS));
      else
        options.append(property.value);
      options.append("'");
    }
    builder.append(" ").append(options.toString());
    return builder.toString();
  }
}
