/*
 * Provides an on-screen keyboard as a single, modeless, non-focusable dialog. The dialog turns
 * button presses into key events posted on the system event queue. Keys are laid out from
 * Keyboard.keys, and each button's action asks its VirtualKey for an event through
 * MyActionListener. Toggle keys change the shared modifiers field, and recompute relabels every
 * key to match. createInstance must run before getInstance returns anything, and setVkLocation
 * places the dialog only once.
 */
package psi.bioreactor.core.gui.virtualkey;

import java.awt.AWTEvent;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import psi.bioreactor.core.gui.IconSupport;
import psi.bioreactor.core.utils.DialogUtils;

public class VirtualKeyboard extends JDialog {

    private static final Logger logger = Logger.getLogger(VirtualKeyboard.class.getName());
    private static VirtualKeyboard instance;
    /**
     * A global switch that isDefaultVisible reports.
     */
    public static boolean useVirtualKeyboard = false;
    /**
     * Called after every show or hide.
     */
    private Runnable showHideListener;
    /**
     * Set on the first placement attempt when a parent frame exists, so later calls keep the
     * position, including one the user moved the dialog to.
     */
    private boolean locationSet;

    public static boolean isDefaultVisible() {
        return useVirtualKeyboard;
    }

    public VirtualKeyboard(Runnable showHideListener) {
        // An ownerless modeless dialog, so it does not block other windows and does not follow any
        // single frame.
        super((Window) null, ModalityType.MODELESS);
        setIconImages(IconSupport.PSI_ICONS);

// GUI builder
        initComponents();
        this.showHideListener = showHideListener;

        // to be sure that we will not cause security exception
        try {
            setModalExclusionType(ModalExclusionType.TOOLKIT_EXCLUDE);
            this.setAlwaysOnTop(true);
        } catch (SecurityException e) {
        }

        // Never taking focus keeps the application's focused field as the target of typing while
        // buttons are clicked.
        this.setFocusableWindowState(false);
        this.setFocusable(false);

        add(createLayout(Keyboard.keys));
        pack();
        setResizable(false);
    }

    public void setVkLocation() {
        JFrame frame = DialogUtils.getParent();
        if (frame != null) {
            if (locationSet) {
                return;
            }
            locationSet = true;
            Rectangle frameBounds = frame.getBounds();
            // A maximized frame is placed against its screen's usable area; otherwise placement
            // uses the frame's own bounds.
            boolean isMaximized = (frame.getExtendedState() & JFrame.MAXIMIZED_BOTH) != 0;
            if (frameBounds != null) {
                Rectangle appR = null;
                Insets frameInsets = frame.getInsets();
                if (isMaximized) {
                    //find monitor
                    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
                    GraphicsDevice[] gs = ge.getScreenDevices();
                    boolean found = false;
                    // The frame's top-left inner corner decides which monitor holds it.
                    Point p = frameBounds.getLocation();
                    p.x += frameInsets.left;
                    p.y += frameInsets.top;
                    for (int i = 0; i < gs.length; i++) {
                        Rectangle screenSize = gs[i].getDefaultConfiguration().getBounds();
                        if (screenSize.contains(p)) {
                            // Screen insets remove areas such as taskbars from the usable
                            // rectangle.
                            Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(gs[i].getDefaultConfiguration());
                            appR = new Rectangle(screenSize);
                            appR.x = appR.x + screenInsets.left;
                            appR.width = appR.width - screenInsets.left - screenInsets.right;
                            appR.y = appR.y + screenInsets.top;
                            appR.height = appR.height - screenInsets.top - screenInsets.bottom;
                            found = true;
                            break;
                        }
                    }
                    // If no monitor contains that point, the default screen size and this dialog's
                    // configuration insets are used instead.
                    if (!found) {
                        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                        Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(getGraphicsConfiguration());
                        appR = new Rectangle(screenSize);
                        appR.x = appR.x + screenInsets.left;
                        appR.width = appR.width - screenInsets.left - screenInsets.right;
                        appR.y = appR.y + screenInsets.top;
                        appR.height = appR.height - screenInsets.top - screenInsets.bottom;
                    }
                } else {
                    // Grows the frame bounds by its insets; a frame at x=100, width 1000, with
                    // 8-pixel side insets gives x=92 and width 1016.
                    appR = new Rectangle(frameBounds);
                    appR.x -= frameInsets.left;
                    appR.y -= frameInsets.top;
                    appR.width += (frameInsets.left + frameInsets.right);
                    appR.height += (frameInsets.top + frameInsets.bottom);
                }
                Rectangle vkBounds = getBounds();
                Insets vkInsets = getInsets();
                // Centres horizontally and sits flush with the bottom; with appR x=0 and width
                // 1920, and an 800-wide dialog without insets, x is 560.
                int x = appR.x + (appR.width - (vkBounds.width + vkInsets.left + vkInsets.right)) / 2;
                int y = appR.y + (appR.height - (vkBounds.height + vkInsets.top + vkInsets.bottom));
                setLocation(x, y);
            }
        }
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // Brings the dialog to the front on every call, including hide.
        toFront();

        if (showHideListener != null) {
            showHideListener.run();
        }
    }

    /**
     * Synchronized with getInstance so that only one keyboard is ever built; later listeners are
     * ignored.
     */
    public static synchronized void createInstance(Runnable showHideListener) {
        if (instance == null) {
            instance = new VirtualKeyboard(showHideListener);
        }

    }

    public static synchronized VirtualKeyboard getInstance() {
        return instance;
    }

    private JPanel createLayout(VirtualKey[][] keyLines) {
        JPanel keyboardPanel = new JPanel(new GridBagLayout());
        int line = 0;
        for (VirtualKey[] keyLine : keyLines) {
            // Each row gets its own grid panel, so column spans in one row do not shift keys in
            // another.
            JPanel linePanel = new JPanel(new GridBagLayout());
            GridBagConstraints lineConst = new GridBagConstraints();
            lineConst.fill = GridBagConstraints.HORIZONTAL;
            lineConst.gridx = 0;
            lineConst.gridy = line;
            lineConst.gridwidth = 1;
            lineConst.weightx = 1;
            lineConst.weighty = 0;
            keyboardPanel.add(linePanel, lineConst);
            int col = 0;
            for (VirtualKey key : keyLine) {
                GridBagConstraints keyConstr = new GridBagConstraints();
                keyConstr.fill = GridBagConstraints.BOTH;
                keyConstr.gridx = col;
                keyConstr.gridy = 0;
                // Wide keys span getCols() cells, and col advances by the same amount so the next
                // key starts after it.
                keyConstr.gridwidth = key.getCols();
                keyConstr.weightx = 0.5;
                keyConstr.weighty = 0.5;
                keyConstr.insets = new Insets(1, 1, 1, 1);

                AbstractButton b = key.createButton();
                if (b != null) {
                    b.addActionListener(new MyActionListener());
                    linePanel.add(b, keyConstr);
                } else {// empty
                    JLabel lab = new JLabel("");
                    Dimension minSize = lab.getMinimumSize();
                    minSize.width = 25;
                    minSize.height = 30;
                    lab.setMinimumSize(minSize);
                    lab.setPreferredSize(minSize);

                    linePanel.add(lab, keyConstr);
                }
                col += key.getCols();
            }
            line++;
        }

        keyboardPanel.validate();
        return keyboardPanel;
    }
    /**
     * Modifier mask bits currently toggled on; keys read and change it directly.
     */
    int modifiers = 0;

    public void recompute() {
        recomputePanel(Keyboard.keys);
    }

    private void recomputePanel(VirtualKey[][] keys) {
        for (VirtualKey[] keyLine : keys) {
            for (VirtualKey key : keyLine) {
                key.recompute(modifiers);
            }
        }
    }

    public boolean isControlDown() {
        return (modifiers & KeyEvent.CTRL_DOWN_MASK) != 0;
    }

    public boolean isShiftDown() {
        return (modifiers & KeyEvent.SHIFT_DOWN_MASK) != 0;
    }

    public void resetToggles() {
        // Clears only the selected toggles and their bits, then relabels all keys.
        for (ToggleKey toggle : Keyboard.toggles) {
            if (toggle.button.isSelected()) {
                toggle.button.setSelected(false);
                modifiers &= ~toggle.getMask();
            }
        }
        this.recompute();
    }

    public class MyActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            AbstractButton btn = (AbstractButton) e.getSource();
            // The VirtualKey that created the button is looked up from the button's "key" client
            // property.
            VirtualKey key = (VirtualKey) btn.getClientProperty("key");
            AWTEvent event = key.createEvent(VirtualKeyboard.this);
            if (event != null) {
                // Posted events go through the normal AWT dispatch rather than being handled here.
                Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(event);
            }
        }
    }

    private void initComponents() {
        // Throws MissingResourceException if the "core/Bundle" bundle or its title key is absent.
        ResourceBundle bundle = ResourceBundle.getBundle("core/Bundle");
        setTitle(bundle.getString("VirtualKeyboard.title"));
        setName("virtual_keyboard"); // NOI18N

        pack();
    }
}
