package psi.bioreactor.core.communication.message;

/**
 * Creates the DataProcessor of each new connection of a transport.
 */
public interface MessageProcessorFactory {

  DataProcessor createProcessor(Object connId);
}
