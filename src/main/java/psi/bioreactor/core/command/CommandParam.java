package psi.bioreactor.core.command;

/**
 * One named, typed parameter of a device command definition.
 */
public class CommandParam {

  private final String name;
  private final CommandParamType type;
  private final String description;

  /**
   * @param description text for the user, or null
   */
  public CommandParam(String name, CommandParamType type, String description) {
    this.name = name;
    this.type = type;
    this.description = description;
  }

  public String getName() {
    return name;
  }

  public CommandParamType getType() {
    return type;
  }

  public String getDescription() {
    return description;
  }
}
