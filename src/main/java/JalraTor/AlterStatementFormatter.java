/*
 * Builds a readable ALTER USER or ALTER DATABASE text from the held statement when it is a
 * CreateDbStatement, and returns an empty string for any other statement. A user's password always
 * shows as five asterisks, and a DBURL option value passes through parameter masking, so the text
 * can be shown without those secrets.
 */
package JalraTor;

import java.util.List;

final class AlterStatementFormatter extends AbstractStatementHolder {
    @Override
    public String getDescription() {
        if (!(this.statement instanceof CreateDbStatement)) {
            return "";
        } else {
            CreateDbStatement statement = (CreateDbStatement)this.statement;
            StringBuilder builder = new StringBuilder();
            builder.append("ALTER ");
            if (statement.getKind() == ScopeLevel.USER) {
                builder.append("USER ");
            } else {
                builder.append("DATABASE ");
            }

            if (statement.isIfExists()) {
                builder.append("IF EXISTS ");
            }

            builder.append(statement.getName());
            // Users stop here with no options listed; a database instead gets every option in
            // getOptionNames order as name = 'value', joined by commas, e.g. options A and B give
            // "ALTER DATABASE db A = 'x', B = 'y'".
            if (statement.getKind() == ScopeLevel.USER) {
                builder.append(" IDENTIFIED BY '*****'");
                return builder.toString();
            } else {
                List<String> options = statement.getOptionNames();
                StringBuilder optionsBuilder = new StringBuilder();

                for (String name : options) {
                    if (optionsBuilder.length() > 0) {
                        optionsBuilder.append(", ");
                    }

                    NameValue2 nv = statement.findOption(name);
                    optionsBuilder.append(nv.name).append(" = '");
                    if (StringUtils3.equalsIgnoreCase("DBURL", nv.name)) {
                        optionsBuilder.append(StringUtils3.maskSensitiveParams((String)nv.value, SENSITIVE_PARAMS));
                    } else {
                        optionsBuilder.append(nv.value);
                    }

                    optionsBuilder.append("'");
                }

                // With no options the text ends in one trailing space.
                builder.append(" ").append(optionsBuilder.toString());
                return builder.toString();
            }
        }
    }
}
