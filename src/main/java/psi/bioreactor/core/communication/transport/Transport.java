/*
 * Declares what a transport module offers: sending byte buffers to one connection, to every
 * connection, or to all but one, with connections named by opaque id objects. It also covers
 * per-connection properties and data processors, connect, disconnect and reconnect, and status
 * events for the StatusListener objects held by its listener registry.
 */
package psi.bioreactor.core.communication.transport;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;

import psi.bioreactor.core.communication.dispatch.ListenerRegistry;
import psi.bioreactor.core.communication.dispatch.StatusEvent;
import psi.bioreactor.core.communication.dispatch.StatusListener;
import psi.bioreactor.core.communication.message.DataProcessor;
import psi.bioreactor.core.communication.message.MessageProcessorFactory;
import psi.bioreactor.core.module.Module;
import psi.bioreactor.core.module.ModuleException;

public interface Transport extends Module, ListenerRegistry<StatusListener> {

    void sendData(Object connId, ByteBuffer data) throws IOException, InterruptedException;

    void sendDataToAll(ByteBuffer data) throws IOException, InterruptedException;

    /**
     * The except argument is the connection id to leave out of the broadcast.
     */
    void sendDataToAllBut(Object except, ByteBuffer data) throws IOException, InterruptedException;

    void setMessageProcessorFactory(MessageProcessorFactory mpf);

    void setProperty(Object connId, String key, Object val) throws ModuleException;

    Object getProperty(Object connId, String key);

    DataProcessor getProcessor(Object connId);

    void connect() throws ModuleException;

    void disconnect() throws ModuleException;

    void reconnect() throws ModuleException;

    void notifyChanged(StatusEvent ev);

    /**
     * Connection ids are plain Objects, so callers must pass back the same kind of value this and
     * connIds() return.
     */
    Object getConnId();

    Collection<Object> connIds();

    String getName();

    boolean tryNextSpeed();
}
