package JalraTor;

import java.util.Vector;

/**
 * The options that a command line may hold. An option is found by its long or short name, typed
 * with or without its leading dashes.
 */
public class CommandOptions {
    private final Vector<CommandParameter> parameters = new Vector<CommandParameter>();

    public CommandOptions(CommandParameter... parameters) {
        for (CommandParameter parameter : parameters) {
            this.parameters.add(parameter);
        }
    }

    public Vector<CommandParameter> getParameters() {
        return parameters;
    }

    public boolean hasOption(String name) {
        return getOption(name) != null;
    }

    public CommandParameter getOption(String name) {
        String bare = StringNormalizer.normalize(name);
        for (CommandParameter parameter : parameters) {
            if (bare.equals(parameter.getLongName()) || bare.equals(parameter.getShortName())) {
                return parameter;
            }
        }
        return null;
    }

    /**
     * A copy, so that sorting it for help output leaves the options in their given order.
     */
    public Vector getOptionList() {
        return new Vector<CommandParameter>(parameters);
    }
}
