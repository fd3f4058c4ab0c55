/*
 * Mutable holder for query naming state: name, owner, schema, catalog, table, column and alias
 * live in TextBuffers and are exposed as strings, alongside a numeric position and mode. The
 * constructor allocates every buffer before calling reset, which clears them all and zeroes the
 * numbers.
 */
package JalraTor;

public class QueryState implements Cloneable {

   private TextBuffer name;
   private TextBuffer owner;
   private TextBuffer schema;
   private TextBuffer catalog;
   private TextBuffer table;
   private TextBuffer column;
   private TextBuffer alias;
   
   private long position;
   private int mode;

public QueryState() {
  name = new TextBuffer();
  owner = new TextBuffer();
  schema = new TextBuffer();
  catalog = new TextBuffer();
  table = new TextBuffer();
  column = new TextBuffer();
  alias = new TextBuffer();
  
  reset();
}

public void reset() {
  position = 0;
  mode = 0;
  name.clear();
  owner.clear();
  schema.clear();
  catalog.clear();
  table.clear();
  column.clear();
  alias.clear();
}

public String getName() {
  return name.getText();
}

public void setName(String name) {
   this.name.setText(name);
}

public String getOwner() {
  return owner.getText();
}

public void setOwner(String owner) {
  this.owner.setText(owner);
}

public String getSchema() {
  return schema.getText();
}

public void setSchema(String schema) {
  this.schema.setText(schema);
}

public String getCatalog() {
  return catalog.getText();
}

public void setCatalog(String catalog) {
  this.catalog.setText(catalog);
}

public String getTable() {
  return table.getText();
}

public void setTable(String table) {
  this.table.setText(table);
}

public String getColumn() {
  return column.getText();
}

public void setColumn(String column) {
  this.column.setText(column);
}

public String getAlias() {
  return alias.getText();
}

public void setAlias(String alias) {
  this.alias.setText(alias);
}

public long getPosition() {
  return position;
}

public void setPosition(long position) {
  this.position = position;
}

public int getMode() {
  return mode;
}

public void setMode(int mode) {
  this.mode = mode;
}

/**
 * Object.clone copies field references, so a clone shares the same TextBuffer objects with the
 * original and a text setter on either changes both; only position and mode are independent
 * copies.
 */
@Override
public Object clone() throws CloneNotSupportedException {
  return super.clone();
}

}
