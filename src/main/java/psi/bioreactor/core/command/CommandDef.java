package psi.bioreactor.core.command;

import java.util.List;

/**
 * Definition of one device command: its id on the wire, its name and its parameters.
 * A request and its answer are separate definitions.
 */
public class CommandDef {

  private final short id;
  private final String name;
  private final List<CommandParam> params;

  public CommandDef(short id, String name, List<CommandParam> params) {
    this.id = id;
    this.name = name;
    this.params = List.copyOf(params);
  }

  public short getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public int paramCount() {
    return params.size();
  }

  public CommandParam getParam(int idx) {
    return params.get(idx);
  }

  /**
   * HTML body (without the leading "&lt;html&gt;") describing the command and its parameters.
   * The description depends on the definition alone, so the sender is not consulted.
   */
  public String toTooltipString(ICommandSender sender) {
    StringBuilder bld = new StringBuilder("<b>").append(name).append("</b> (").append(id).append(")");
    for (CommandParam par : params) {
      bld.append("<br>").append(par.getName()).append(": ").append(par.getType());
      if (par.getDescription() != null) {
        bld.append(" - ").append(par.getDescription());
      }
    }
    return bld.toString();
  }

  @Override
  public String toString() {
    return name;
  }
}
