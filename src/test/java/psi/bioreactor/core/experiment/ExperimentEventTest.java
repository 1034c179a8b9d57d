package psi.bioreactor.core.experiment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import psi.bioreactor.core.communication.message.ParBaseProcessor;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.watchdog.WatchDogEventType;

class ExperimentEventTest {

  @Test
  void eventSurvivesTheWire() throws Exception {
    ExperimentEvent sent = new ExperimentEvent(WatchDogEventType.SEVERE, "pump stalled");
    sent.setId(42);
    sent.timeTenths = 1234;
    sent.userId = 7;
    sent.userFullName = "Ann Lee";

    ParBase wire = ParBase.deserializeObj(ParBaseProcessor.toBuffer(sent.serialize()));
    ExperimentEvent got = new ExperimentEvent();
    got.deserialize(wire);

    assertEquals(42, got.getId());
    assertEquals(1234, got.timeTenths);
    assertEquals(7, got.userId);
    assertEquals("Ann Lee", got.userFullName);
    assertEquals(WatchDogEventType.SEVERE, got.type);
    assertEquals("pump stalled", got.message);
  }
}
