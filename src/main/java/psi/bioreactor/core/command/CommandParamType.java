package psi.bioreactor.core.command;

/**
 * Value type of a device command parameter, as written in the command manifests.
 */
public enum CommandParamType {
  BOOL, STRING, FLOAT, INT8, INT16, INT32, UINT8, UINT16, UINT32
}
