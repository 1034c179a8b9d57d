/*
 * Checks that a ConfigSession reads the .session file beside the config and that its keys take
 * precedence over the config file. Removing a session key exposes the config value again, and
 * saved session values, non-ASCII text included, load back in a new session. A second test
 * round-trips MailConfig through the packet encoding and compares the property maps.
 */
package psi.bioreactor.core.config;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import psi.bioreactor.core.communication.message.ParBaseProcessor;
import psi.bioreactor.core.communication.packet.ParBase;

class ConfigSessionTest {

    @Test
    void sessionOverridesConfigUntilRemoved(@TempDir File dir) throws Exception {
        File cfg = new File(dir, "reactor.config");
        Files.writeString(cfg.toPath(), "a=1\nratio=2.5\nclients.tcp.port=2100\n");
        // The session file shares the config's base name with a .session extension; its a=7 and
        // port 2200 override the config's 1 and 2100.
        Files.writeString(new File(dir, "reactor.session").toPath(), "a=7\nclients.tcp.port=2200\n");

        Config plain = new Config(cfg.getPath());
        plain.open(true);
        assertEquals(2.5, plain.getDoubleProperty("ratio", 0), 0);

        ConfigSession cs = new ConfigSession(cfg.getPath());
        cs.open(true);
        assertEquals(7, cs.getIntProperty("a", 0));
        assertEquals(2200, cs.getServerTcpPort());
        cs.removeProperty("a", false);
        // With the session key removed, the lookup falls through to the config's a=1.
        assertEquals(1, cs.getIntProperty("a", 0));
        cs.setProperty("b", 0.5, false);
        cs.setProperty("unit", "Světlo µE °C", false);
        // The new instance below must see b and unit from the saved session and a=1 from the
        // config, because a was removed before saving.
        cs.saveSession();

        ConfigSession again = new ConfigSession(cfg.getPath());
        again.open(true);
        assertEquals(1, again.getIntProperty("a", 0));
        assertEquals(0.5, again.getDoubleProperty("b", 0), 0);
        assertEquals("Světlo µE °C", again.getProperty("unit", null));
    }

    @Test
    void mailConfigTravelsAsMap() throws Exception {
        MailConfig mc = new MailConfig();
        mc.put(MailConfig.CFG_HOST, "localhost");
        mc.put(MailConfig.CFG_PORT, 587);
        mc.put(MailConfig.CFG_AUTH, true);
        MailConfig back = new MailConfig();
        back.deserialize(ParBase.deserializeObj(ParBaseProcessor.toBuffer(mc.serialize())));
        assertEquals(mc.properties, back.properties);
        // The fallback 25 must not be used, because 587 came through the round trip.
        assertEquals(587, back.getInt(MailConfig.CFG_PORT, 25));
    }
}
