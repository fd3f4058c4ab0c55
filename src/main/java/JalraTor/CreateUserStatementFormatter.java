/*
 * Builds a readable description of a held CREATE USER statement, with the password masked. Any
 * other statement type yields an empty string.
 */
package JalraTor;

final class CreateUserStatementFormatter extends AbstractStatementHolder {
    @Override
    public String getDescription() {
        if(!(this.statement instanceof CreateUserStatement)) {
            return "";
        } else {
            StringBuilder builder = new StringBuilder();
            CreateUserStatement createUser = (CreateUserStatement)this.statement;
            builder.append("CREATE USER ");
            if(createUser.isIfNotExists()) {
                builder.append("IF NOT EXISTS ");
            }

            // Only the user name is written; the database part is not included in the description.
            builder.append(createUser.getUserName());
            // A fixed mask replaces the password, so the real value never appears in the output.
            builder.append(" IDENTIFIED BY \'*****\'");
            return builder.toString();
        }
    }
}
