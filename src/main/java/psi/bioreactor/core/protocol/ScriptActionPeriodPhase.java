package psi.bioreactor.core.protocol;

import psi.bioreactor.core.scripting.protocol.AbstractPhase;

/** Phase that runs a script each action period; holds the script text */
public class ScriptActionPeriodPhase extends AbstractPhase<String> {

  public ScriptActionPeriodPhase(String script) {
    super(script);
  }
}
