package psi.bioreactor.core.utils;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Message dialogs over the application's frame. Without a display the messages are only logged.
 */
public class DialogUtils {

  private static final Logger logger = Logger.getLogger(DialogUtils.class.getName());

  public static void showWarningMessage(String msg) {
    show(msg, "Warning", JOptionPane.WARNING_MESSAGE, Level.WARNING);
  }

  public static void showErrorMessage(String msg) {
    show(msg, "Error", JOptionPane.ERROR_MESSAGE, Level.SEVERE);
  }

  /**
   * The first visible JFrame, or null if there is none.
   */
  public static JFrame getParent() {
    for (Frame frame : Frame.getFrames()) {
      if (frame instanceof JFrame && frame.isVisible()) {
        return (JFrame) frame;
      }
    }
    return null;
  }

  private static void show(String msg, String title, int type, Level level) {
    if (GraphicsEnvironment.isHeadless()) {
      logger.log(level, msg);
    } else {
      JOptionPane.showMessageDialog(getParent(), msg, title, type);
    }
  }
}
