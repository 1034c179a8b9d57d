package psi.bioreactor.transport.tcp;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.function.BiConsumer;

/**
 * One non-blocking socket of a TCP transport: reads on the selector thread, writes on the
 * caller's thread, and reports its end once.
 */
final class TcpConnection {

  private final Object id;
  private final SocketChannel ch;
  private final Runnable onConnect;
  private final BiConsumer<Object, ByteBuffer> onData;
  private final BiConsumer<Object, String> onClose;
  private final ByteBuffer in = ByteBuffer.allocate(16384);
  private boolean closed;

  TcpConnection(Object id, SocketChannel ch, Runnable onConnect, BiConsumer<Object, ByteBuffer> onData,
          BiConsumer<Object, String> onClose) {
    this.id = id;
    this.ch = ch;
    this.onConnect = onConnect;
    this.onData = onData;
    this.onClose = onClose;
  }

  void ready(SelectionKey key) {
    try {
      if (key.isConnectable()) {
        ch.finishConnect();
        key.interestOps(SelectionKey.OP_READ);
        onConnect.run();
      } else if (ch.read(in.clear()) < 0) {
        close("closed by peer");
      } else {
        onData.accept(id, in.flip());
      }
    } catch (IOException e) {
      close(e.toString());
    }
  }

  /**
   * Blocks the caller until all bytes are written.
   */
  void write(ByteBuffer data) throws IOException, InterruptedException {
    synchronized (ch) {
      while (data.hasRemaining()) {
        if (ch.write(data) == 0) {
          Thread.sleep(1);
        }
      }
    }
  }

  /**
   * Closes the socket (a failed connect has closed it already); only the first call reports
   * the end.
   */
  synchronized void close(String message) {
    if (closed) {
      return;
    }
    closed = true;
    try {
      ch.close();
    } catch (IOException e) {
      message = e.toString();
    }
    onClose.accept(id, message);
  }
}
