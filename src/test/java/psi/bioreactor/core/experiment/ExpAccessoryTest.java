/*
 * Unit tests of an ExpAccessory built by od. They cover the ordering of the controller stack,
 * setError reporting only real changes, the raw-measure unit prefix, and the default protocol
 * stages.
 */
package psi.bioreactor.core.experiment;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.util.List;

import org.junit.jupiter.api.Test;

import psi.bioreactor.core.protocol.ProtocolStage;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;

class ExpAccessoryTest {

  /** Built with the arguments readAccessoriesFromDb reads from an exp_acc_table row. */
  static ExpAccessory od() {
    return new ExpAccessory("0.od", "OD", "AU", "0.00", new Color(0x336699), 1, 5,
            EAccessoryType.fromType(EAccessoryType.SENSOR.shortType()));
  }

  @Test
  void controllerStackKeepsActiveOnTop() {
    ExpAccessory acc = od();
    // setControlledBy returns true only when the top of the stack changes; pushing a controller
    // that is already lower in the stack moves it to the top.
    assertTrue(acc.setControlledBy("a", true));
    assertTrue(acc.setControlledBy("b", true));
    assertEquals("b", acc.getControlledBy());
    assertTrue(acc.setControlledBy("a", true), "re-add moves to top");
    assertEquals("a", acc.getControlledBy());
    assertFalse(acc.setControlledBy("a", true), "already on top");
    // Removing "b" takes it off the stack but leaves "a" on top, so the call reports no change.
    assertFalse(acc.setControlledBy("b", false), "removing below the top");
    assertEquals("a", acc.getControlledBy());
    assertTrue(acc.setControlledBy("a", false), "removing the top");
    assertNull(acc.getControlledBy());
    // With an empty stack, isControlledBy accepts any name and getControllers gives null rather
    // than an empty collection.
    assertTrue(acc.isControlledBy("x"), "no controllers left");
    assertNull(acc.getControllers());
  }

  @Test
  void setErrorReportsChangesOnly() {
    ExpAccessory acc = od();
    assertFalse(acc.setError(null));
    assertTrue(acc.setError("lost"));
    assertFalse(acc.setError("lost"));
    assertTrue(acc.setError("other"));
    // Going from "other" back to null is a change, so this returns true.
    assertTrue(acc.setError(null));
    assertFalse(acc.hasError());
  }

  @Test
  void rawMeasurePrefixesUnit() {
    ExpAccessory acc = od();
    assertEquals("AU", acc.getUnit());
    assertTrue(acc.setRawMeasure(true));
    assertFalse(acc.setRawMeasure(true));
    // The raw flag turns getUnit into "_raw_" plus the unit; getUserUnit shows "(raw)" while
    // getUserUnitN keeps the plain unit.
    assertEquals("_raw_AU", acc.getUnit());
    assertEquals("(raw)", acc.getUserUnit());
    assertEquals("AU", acc.getUserUnitN());
  }

  @Test
  void defaultStagesGiveOneHalfDayStageOrNone() {
    List<ProtocolStage> stages = od().defaultStages(false, false);
    assertEquals(1, stages.size());
    // 43200 is 12 × 3600, the half day of the test name counted in seconds.
    assertEquals(43200, stages.get(0).serialize().getItem(1).getInt());
    assertTrue(od().defaultStages(true, false).isEmpty());
  }
}
