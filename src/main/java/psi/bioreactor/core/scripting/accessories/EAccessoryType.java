package psi.bioreactor.core.scripting.accessories;

/** Kind of an accessory; stored in the DB as its short code (the ordinal) */
public enum EAccessoryType {
  SENSOR, EXTRA_SENSOR, REGULATOR;

  public short shortType() {
    return (short) ordinal();
  }

  public static EAccessoryType fromType(short type) {
    return values()[type];
  }
}
