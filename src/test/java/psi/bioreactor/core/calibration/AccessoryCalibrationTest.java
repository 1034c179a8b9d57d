package psi.bioreactor.core.calibration;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;

import org.junit.jupiter.api.Test;

import psi.bioreactor.core.communication.message.ParBaseProcessor;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.experiment.ExpAccessory;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;
import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.scripting.calibration.ECalibFunction;

class AccessoryCalibrationTest {

  @Test
  void survivesSerializeToBytesAndBack() throws Exception {
    ExpAccessory od = new ExpAccessory("0.od", "OD", "AU", "0.00", Color.BLUE, 1, 0,
            EAccessoryType.SENSOR) {
      @Override
      public ECalibFunction getCalibFunction(String calibType) {
        return ECalibFunction.LINEAR;
      }
    };
    AccessoryCalibration<IAccessory> cal = new AccessoryCalibration<>(od, 4, "od-680", "mine");
    cal.setId(7);
    cal.setUserId(3);
    cal.setUserName("Ann");
    cal.setAccessorySn("SN1");
    cal.setNotes("n");
    cal.addPoint(0.5, 1.5);
    cal.addPoint(2, 4);
    cal.setFuncConst(1, 2.5);

    AccessoryCalibration<IAccessory> back = new AccessoryCalibration<>(null);
    back.deserialize(ParBase.deserializeObj(ParBaseProcessor.toBuffer(cal.serialize())));
    assertEquals(cal.serialize().toString(), back.serialize().toString());
    assertEquals("0.od", back.getAccessoryKey());
    assertEquals(ECalibFunction.LINEAR, back.getFuncType());
    assertEquals(2.5, back.getFuncConst(1));
    assertEquals(2, back.getPoints().size());
  }
}
