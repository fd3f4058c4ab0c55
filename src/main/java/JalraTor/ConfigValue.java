package JalraTor;

/**
 * One "name = value" line of a configuration section.
 */
class ConfigValue {
    private final String name;
    private final String value;

    ConfigValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }
}
