package psi.bioreactor.core.communication.packet;

/**
 * An object that is sent as one ParBase value and read back from it.
 */
public interface PacketSerializable {

	ParBase serialize();

	void deserialize(ParBase par);
}
