/*
 * A Swing panel for picking a device command from a list, filling in its parameters, sending it
 * through an ICommandSender and showing the echoed commands and responses in a text log. After
 * construction, initialize must run before anything touches the sender, because it loads the
 * command definitions and sets the role that gates timestamps. Selecting a command, or choosing an
 * entry in the history combo, rebuilds the parameter form through fillParamsPanel. Pressing Send
 * validates the form, sends the command and pushes it into the history combo. The fromComboEvent
 * flag stops the combo's item listener from re-entering while the panel edits the combo itself.
 */
package psi.bioreactor.core.gui.commander;

import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.ListModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.DefaultCaret;

import psi.bioreactor.core.authentication.Role;
import psi.bioreactor.core.command.CommandDef;
import psi.bioreactor.core.command.CommandParam;
import psi.bioreactor.core.command.CommandParamType;
import psi.bioreactor.core.command.ICommandSender;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.communication.message.DeviceOutgoingMessage;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.formatting.MyDecimalFormatter;
import psi.bioreactor.core.utils.DialogUtils;
import psi.bioreactor.core.utils.Utilities;

public abstract class CommanderPanelBase extends javax.swing.JPanel {
	/**
	 * One entry of the history combo: a command definition plus its parameter values. A temporary
	 * entry stands for the command currently being edited, and toString shows only its name; a
	 * sent entry shows the name followed by its values, e.g. name(5,true).
	 */
	public static class SentCommand {
		private CommandDef def;
		private Object[] pars;
		private boolean isTemp;
		public SentCommand(CommandDef def, Object[] pars, boolean isTemp) {
			this.def = def;
			this.pars = pars;
			this.isTemp = isTemp;
		}
		
		@Override
		public String toString() {
			String name = def.getName();
			StringBuilder bld = new StringBuilder();
			bld.append(name);
			if (!isTemp) {
				bld.append("(");
				boolean first = true;
				
				if (pars != null) {
					for (Object par: pars) {
						if (!first ) {
							bld.append(",");
						} else {
							first = false;
						}
						bld.append(par);
					}
				}
				bld.append(")");
			}
			return bld.toString();
		}
		
		@Override
		public boolean equals(Object obj) {
			// Equality ignores isTemp and compares the definition id and each value, so the same
			// command with the same values matches whether or not it is temporary.
			if(obj == null) return false;
			SentCommand sent = (SentCommand)obj;
			if (sent.def.getId() != this.def.getId()) return false;
			// If either array is null, the two match only when both are null.
			if (sent.pars == null || this.pars == null) return sent.pars == this.pars;
			if (this.pars.length != sent.pars.length) return false;
			for (int i = 0; i < this.pars.length; ++i) {
				if (this.pars[i] == null) {
					if (sent.pars[i] != null) return false;
				} else {
					if (!this.pars[i].equals(sent.pars[i])) return false;
				} 
			}
			return true;
		}
		@Override
		public int hashCode() {
			// Only the definition id is hashed, which stays consistent with equals because equal
			// entries always share an id.
			return def.getId();
		}
	}
	@SuppressWarnings("unused")
	private static final Logger logger = Logger.getLogger(CommanderPanelBase.class.getName());
	/**
	 * The history keeps at most this many sent commands, not counting the temporary entry at index
	 * 0.
	 */
	private static final int MAX_HISTORY_ITEMS = 10;
	protected ICommandSender sender;
	/**
	 * Holds one editor per parameter of the shown command, in the definition's parameter order;
	 * sendCommand relies on this order to match editors to parameter indexes.
	 */
	private List<IParamField<?>> paramFields;
	/**
	 * Set to false while the panel changes the combo itself, so the item listener does not rebuild
	 * the form in the middle of that change.
	 */
	private boolean fromComboEvent = true;
	/**
	 * Only the DEVELOPER role gets sent and received timestamps in the log.
	 */
	private Role role;

	/** Creates new form CommanderPanelBase */
	public CommanderPanelBase() {
		initComponents();
		cmdHistoryCombo.putClientProperty("JComboBox.isTableCellEditor", Boolean.TRUE);
		paramsPanel.setPreferredSize(null);
		// Scrolls the parameter form by 18 pixels per wheel or arrow step instead of the default
		// single pixel.
		paramsPanelScroll.getVerticalScrollBar().setUnitIncrement(18);
		commandList.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				ListModel<CommandDef> m = commandList.getModel();
				// locationToIndex gives -1 for an empty list, so the tooltip is set only when a
				// row is under the pointer.
				int index = commandList.locationToIndex(e.getPoint());
				if(index>-1) {
					commandList.setToolTipText( "<html>" + m.getElementAt(index).toTooltipString(sender));
				}
			} 
		});
		String delSel = "DeleteSel";
		AbstractAction deleteSel = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				resultArea.replaceSelection("");
			}
		};
		resultArea.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), delSel);
		resultArea.getActionMap().put(delSel, deleteSel);

	}
	/**
	 * Must run before the panel is used, since the tooltip listener, sending and response
	 * formatting all call the sender. Definitions are loaded now and again each time the sender
	 * reports a who-changed event.
	 */
	public void initialize(ICommandSender s, Role r) {
		sender = s;
		sender.addWhoChangedListener(new Runnable() {
			public void run() {
				requestCommandDefinitions();
				}
		});
		role = r; 
		DefaultCaret caret = (DefaultCaret)resultArea.getCaret();
		// With ALWAYS_UPDATE the caret follows text appended from any thread, which addResultRaw
		// uses to decide whether to keep the log scrolled to the end.
		caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		requestCommandDefinitions();
	}
	private void requestCommandDefinitions() {
		Runnable callback = new Runnable() {
			public void run() {
				createCommandListModel(sender.commandDefinitions(true));
				commandList.setCursor(Cursor.getDefaultCursor());
			}
		};
		// The wait cursor stays on the list until the callback has filled the model and restores
		// the default cursor.
		commandList.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		sender.requestCommandDefinitions(callback);
	}
	public void detach() {
	}
	public void cleanup() {
		// The cast holds because the list is only ever given a DefaultListModel, by createModel
		// and createCommandListModel.
		DefaultListModel<CommandDef> model = (DefaultListModel<CommandDef>) commandList.getModel();
		model.removeAllElements();
		clearResults();
	}
	private DefaultListModel<CommandDef> createModel() {
		return new DefaultListModel<CommandDef>();
	}
	private DefaultComboBoxModel<SentCommand> createComboModel() {
		return new DefaultComboBoxModel<SentCommand>();
	}
	@SuppressWarnings("unchecked")
	private void createCommandListModel(Collection<CommandDef> defList) {
		// Reuses the list's existing model instead of creating a new one. A null collection leaves
		// the list empty.
		DefaultListModel<CommandDef> model = (DefaultListModel<CommandDef>) commandList.getModel();
		model.clear();
		if (defList != null) {
			for (CommandDef def : defList) {
				model.addElement(def);
			}
		}
		commandList.setModel(model);
	}
	protected JTextArea getResultArea() {
		return resultArea;
	}
	/**
	 * Swing components may only be changed on the event dispatch thread, so calls from other
	 * threads are queued there and run later, in call order.
	 */
	public void addResult(final String result) {
		if (!EventQueue.isDispatchThread()) {
			EventQueue.invokeLater(new Runnable() {
				public void run() {addResultRaw(resultArea, result);}});
		} else addResultRaw(resultArea, result);
	}
	/**
	 * Keeps the log pinned to the bottom only if the caret was at or near the end before the
	 * append. For example, with 40 characters and the caret at 39 or 40, the caret jumps to the
	 * new end and the view scrolls to the last pixel row; with the caret at 12 the view stays
	 * where the user left it.
	 */
	private static void addResultRaw(JTextArea area, String result) {
		int pos = area.getCaretPosition();
		int len = area.getText().length();
		area.append(result);
		if (pos >= len - 1) {
			len = area.getText().length();
			area.setCaretPosition(len);
			Rectangle rect = area.getBounds();
			rect.y = rect.height-1;
			rect.height = 1;
			area.scrollRectToVisible(rect);
		}
	}

	public void clearResults() {
		resultArea.setText("");
	}

	/**
	 * pars must have at least paramCount entries. Null entries leave the editor at its default,
	 * and earlier values, for example from a history entry, are loaded into the editors.
	 */
	private void fillParamsPanel(CommandDef def, Object[] pars) {
		paramsPanel.removeAll();
		if (paramFields == null) {
			paramFields = new ArrayList<IParamField<?>>();
		} else {
			paramFields.clear();
		}
		// A temporary entry for this command replaces any earlier one at the top of the combo and
		// is selected. The guard flag is cleared during the change, so selecting it does not call
		// back into this method.
		SentCommand prepared = new SentCommand(def, pars, true);
		fromComboEvent = false;
		removeTempItem();
		cmdHistoryCombo.setToolTipText("<html>" + def.toTooltipString(sender));
		cmdHistoryCombo.insertItemAt(prepared, 0);
		cmdHistoryCombo.setSelectedItem(prepared);
		fromComboEvent = true;

		int paramCount = def.paramCount();
		for (int i = 0; i < paramCount; ++i) {
			CommandParam par = def.getParam(i);
			addParamPanel(par, i == 0, i >= paramCount - 1, pars[i]);
		}
		// Clearing the preferred size makes the panel compute it from the new rows, so the scroll
		// pane sizes its view correctly; revalidate and repaint are needed because the children
		// change after the panel is already shown.
		paramsPanel.setPreferredSize(null);
		paramsPanel.revalidate();
		paramsPanel.repaint();
	}
	@SuppressWarnings("unchecked")
	private void addParamPanel(CommandParam par, boolean first, boolean last, Object value) {
		JLabel label = new JLabel(par.getName());
		Insets insets = new Insets(first ? 6 : 1, 6, last ? 6 : 1, 3);
		GridBagConstraints labelConstr = new GridBagConstraints();
		labelConstr.gridx = 0;
		labelConstr.weighty = last ? 1.0 : 0.0;
		labelConstr.anchor = GridBagConstraints.NORTHWEST;
		labelConstr.insets = insets;
		GridBagConstraints fieldConstr = new GridBagConstraints();
		fieldConstr.gridx = 1;
		fieldConstr.weightx = 1.0;
		fieldConstr.weighty = last ? 1.0 : 0.0;
		fieldConstr.anchor = GridBagConstraints.NORTHWEST;
		fieldConstr.fill = GridBagConstraints.HORIZONTAL;
		fieldConstr.insets = insets;
		IParamField<?> fld = null;
		switch(par.getType()) {
		case BOOL: {
			IParamField<Boolean> field = new BoolParamField(par.getName());
			fld = field;
			if (value != null) field.setValue((Boolean)value);
			break;
		}
		case STRING: {
			IParamField<String> field = new StringParamField(par.getName());
			fld = field;
			if (value != null) field.setValue((String)value);
			break;
		}
		case FLOAT: {
			// Numeric values are read through Number, so any numeric type stored earlier, such as
			// an Integer or a Long, is accepted. Boolean and string values are cast directly and
			// must already have that type.
			IParamField<Double> field = NumberParamField.createDouble(par.getName(), Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
			fld = field;
			if (value != null) field.setValue(((Number)value).doubleValue());
			break;
		}
		
		case INT8: {
			IParamField<Long> field = NumberParamField.createLong(par.getName(), Byte.MIN_VALUE, Byte.MAX_VALUE);			
			fld = field;
			if (value != null) field.setValue(((Number)value).longValue());
			break;
		}
		case INT16: {
			IParamField<Long> field = NumberParamField.createLong(par.getName(), Short.MIN_VALUE, Short.MAX_VALUE);			
			fld = field;
			if (value != null) field.setValue(((Number)value).longValue());
			break;
		}
		case INT32: {
			IParamField<Long> field = NumberParamField.createLong(par.getName(), Integer.MIN_VALUE, Integer.MAX_VALUE);			
			fld = field;
			if (value != null) field.setValue(((Number)value).longValue());
			break;
		}
		case UINT8: {
			IParamField<Long> field = NumberParamField.createLong(par.getName(), 0, (1 << 8) - 1);			
			fld = field;
			if (value != null) field.setValue(((Number)value).longValue());
			break;
		}
		case UINT16: {
			IParamField<Long> field = NumberParamField.createLong(par.getName(), 0, (1 << 16) - 1);			
			fld = field;
			if (value != null) field.setValue(((Number)value).longValue());
			break;
		}
		case UINT32: {
			// The shift is done on a long: in int arithmetic 1 << 32 wraps to 1, which would make
			// the upper bound 0 instead of 4294967295. For UINT16 it is (1 << 16) - 1 = 65535.
			IParamField<Long> field = NumberParamField.createLong(par.getName(), 0, (1L << 32) - 1);			
			fld = field;
			if (value != null) field.setValue(((Number)value).longValue());
			break;
		}
		default:
			throw new IllegalArgumentException("Invalid command param type");
		}
		if (fld != null) {
			label.setToolTipText(par.getDescription());
			paramsPanel.add(label, labelConstr);
			paramsPanel.add(fld.getField(), fieldConstr);
			paramFields.add(fld);
		}
	}
	protected void addResponseName(StringBuilder bld, String cmdName) {
		bld.append(">").append(cmdName).append("\n");
	}
	/**
	 * FLOAT values are expected to be Double and are passed through the given formatter; other
	 * types are appended with their own toString.
	 */
	protected void addResponseParam(StringBuilder bld, String paramName, Object paramValue, CommandParam commandParam, MyDecimalFormatter fmt) {
		if (commandParam.getType() == CommandParamType.FLOAT) {
			paramValue = fmt.format(((Double) paramValue).doubleValue());
		}
		bld.append("  ").append(paramName).append("=").append(paramValue).append("\n");
	}
	protected void addResponseError(StringBuilder bld, String error) {
		bld.append("  ").append(error).append("\n");
	}
	protected void addResponseEnd(StringBuilder bld) {
		bld.append("\n");
	}
	/**
	 * Item 1 of the answer holds the command id, looked up in the definitions, and item 2 holds
	 * the values, each named after the definition's parameter at the same index. A null item 2
	 * gives a header with no value lines. For an answer named X with a=1 the log gets ">X", then "
	 * a=1", then a blank line.
	 */
	protected void addResponseResult(ParBase answer, boolean isError) {
		StringBuilder bld = new StringBuilder();
		short answerId = answer.getItem(1).getShort();
		CommandDef answerDef = sender.getDefinitionNoThrow(answerId, false);
		String name = answerDef.getName();
		addResponseName(bld, name);
		ParBase seq = answer.getItem(2);
		if (!seq.isNull()) {
			MyDecimalFormatter fmt = new MyDecimalFormatter("0.######");
			for (int i = 0; i < seq.getArray().length; i++) {
				String paramName = answerDef.getParam(i).getName();
				Object paramValue = seq.getItem(i).getValue();
				addResponseParam(bld, paramName, paramValue, answerDef.getParam(i), fmt);
			}
		}
		addResponseEnd(bld);
		addResult(bld.toString());
	}
	protected void addCmdTime(StringBuilder bld, DeviceOutgoingMessage out) {
		// Adds nothing when there is no message or the role is not DEVELOPER; addAnswerTime below
		// follows the same rule.
		if (out == null || role != Role.DEVELOPER) return;
		String str = Utilities.formatTimeMs(out.getSentTimeMs());
		bld.append("out:[").append(str).append("]\n");
	}
	protected void addAnswerTime(StringBuilder bld, DeviceIncomingMessage in) {
		if (in == null || role != Role.DEVELOPER) return;
		String str = Utilities.formatTimeMs(in.getReceivedTimeMs());
		bld.append(" in:[").append(str).append("]\n");
	}

	/**
	 * Returns true when an editor holds an invalid value, after warning about the first such
	 * parameter, and nothing is sent. It returns false after the command is echoed to the log,
	 * sent and moved to the top of the history. All editors are checked before any value is
	 * collected.
	 */
	private boolean sendCommand(CommandDef def) {
		int idx = 0;
		for(IParamField<?> field : paramFields) {
			if (!field.isCorrect()) {
				DialogUtils.showWarningMessage("Please enter valid value for parameter '" + def.getParam(idx).getName() + "'");
				return true;
			}
			++idx;
		}
		idx = 0;
		Object[] pars = new Object[def.paramCount()];
		for (IParamField<?> field : paramFields) {
			pars[idx++] = field.getValue();
		}
		SentCommand sent = new SentCommand(def, pars, false);
		this.addResult(sent.toString() + "\n");
		sender.sendCommand(def.getId(), pars);
		updateHistory(sent);
		return false;
	}
	/**
	 * Removing equal entries first means resending the same command with the same values moves it
	 * to the top instead of adding a copy. For example, with 10 distinct entries a new command
	 * drops the oldest, leaving 9, then goes in at index 0, so the count stays at 10.
	 */
	private void updateHistory(SentCommand sent) {
		fromComboEvent = false;
		removeTempItem();
		for (int i = 0; i < cmdHistoryCombo.getItemCount();) {
			SentCommand item = cmdHistoryCombo.getItemAt(i);
			if (sent.equals(item)) {
				cmdHistoryCombo.removeItemAt(i);
			} else {
				++i;
			}
		}
		if (cmdHistoryCombo.getItemCount() >= MAX_HISTORY_ITEMS) {
			cmdHistoryCombo.removeItemAt(cmdHistoryCombo.getItemCount() - 1);
		}
		cmdHistoryCombo.insertItemAt(sent, 0);
		cmdHistoryCombo.setSelectedIndex(0);
		fromComboEvent = true;
	}
	/**
	 * Only index 0 can hold a temporary entry, because fillParamsPanel is the only place that
	 * inserts one and it always inserts at the top.
	 */
	private void removeTempItem() {
		if (cmdHistoryCombo.getItemCount() > 0) {
			SentCommand item0 = cmdHistoryCombo.getItemAt(0);
			if (item0.isTemp) {
				cmdHistoryCombo.removeItemAt(0);
			}
		}
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		horizSplit = new javax.swing.JSplitPane();
		commandListScroll = new javax.swing.JScrollPane();
		commandList = new javax.swing.JList<CommandDef>();
		leftPanel = new javax.swing.JPanel();
		selectedCmdLabel = new javax.swing.JLabel();
		sendButton = new javax.swing.JButton();
		vertSplit = new javax.swing.JSplitPane();
		resultAreaScroll = new javax.swing.JScrollPane();
		resultArea = new javax.swing.JTextArea();
		paramsPanelScroll = new javax.swing.JScrollPane();
		paramsPanel = new javax.swing.JPanel();
		cmdHistoryCombo = new javax.swing.JComboBox<SentCommand>();

		horizSplit.setDividerLocation(450);
		// Gives 70 percent of any extra width to the left side, which holds the form and the log.
		horizSplit.setResizeWeight(0.7);

		commandList.setModel(createModel());
		commandList.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				commandListMouseClicked(evt);
			}
		});
		commandList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
			public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
				commandListValueChanged(evt);
			}
		});
		commandListScroll.setViewportView(commandList);

		// The command list sits on the right side of the split; the left side, set below, holds
		// the combo row and a vertical split with the form above the log.
		horizSplit.setRightComponent(commandListScroll);

		// Label and button texts are looked up in the core/Bundle resource bundle, so each key
		// used here must exist there.
		java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("core/Bundle"); // NOI18N
		selectedCmdLabel.setText(bundle.getString("CommanderPanelBase.selectedCmdLabel.text")); // NOI18N

		sendButton.setText(bundle.getString("CommanderPanelBase.sendButton.text")); // NOI18N
		sendButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				sendButtonActionPerformed(evt);
			}
		});

		vertSplit.setDividerLocation(100);
		vertSplit.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);

		resultArea.setEditable(false);
		resultArea.setColumns(20);
		// Enlarges the log font by 3 points over the component's default size.
		resultArea.setFont(resultArea.getFont().deriveFont(resultArea.getFont().getSize()+3f));
		resultArea.setRows(5);
		resultAreaScroll.setViewportView(resultArea);

		vertSplit.setBottomComponent(resultAreaScroll);

		// Horizontal scrolling is turned off so the form is laid out to the viewport width and the
		// editors stretch to fill it.
		paramsPanelScroll.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

		paramsPanel.setLayout(new java.awt.GridBagLayout());
		paramsPanelScroll.setViewportView(paramsPanel);

		vertSplit.setTopComponent(paramsPanelScroll);

		cmdHistoryCombo.setModel(createComboModel());
		cmdHistoryCombo.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				cmdHistoryComboItemStateChanged(evt);
			}
		});

		javax.swing.GroupLayout leftPanelLayout = new javax.swing.GroupLayout(leftPanel);
		leftPanel.setLayout(leftPanelLayout);
		leftPanelLayout.setHorizontalGroup(
			leftPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(leftPanelLayout.createSequentialGroup()
				.addGap(3, 3, 3)
				.addGroup(leftPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addGroup(leftPanelLayout.createSequentialGroup()
						.addComponent(selectedCmdLabel)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(cmdHistoryCombo, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(sendButton))
					.addComponent(vertSplit, javax.swing.GroupLayout.DEFAULT_SIZE, 443, Short.MAX_VALUE))
				.addGap(3, 3, 3))
		);
		leftPanelLayout.setVerticalGroup(
			leftPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(leftPanelLayout.createSequentialGroup()
				.addGap(3, 3, 3)
				.addGroup(leftPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(selectedCmdLabel)
					.addComponent(sendButton)
					.addComponent(cmdHistoryCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(vertSplit, javax.swing.GroupLayout.DEFAULT_SIZE, 407, Short.MAX_VALUE))
		);

		horizSplit.setLeftComponent(leftPanel);

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGap(0, 697, Short.MAX_VALUE)
			.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
					.addGap(0, 0, 0)
					.addComponent(horizSplit, javax.swing.GroupLayout.DEFAULT_SIZE, 697, Short.MAX_VALUE)))
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGap(0, 441, Short.MAX_VALUE)
			.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addComponent(horizSplit, javax.swing.GroupLayout.Alignment.TRAILING))
		);
	}// </editor-fold>//GEN-END:initComponents

	private void sendButtonActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_sendButtonActionPerformed
		// The command in the combo takes priority over the list selection. Only its definition is
		// used: the values sent are read from the editors, not from the stored entry.
		SentCommand sent = (SentCommand)cmdHistoryCombo.getSelectedItem();
		CommandDef def;
		if (sent != null) {
			def = sent.def;
		} else {
			def = commandList.getSelectedValue();
		}
		if (def == null) return;
		sendCommand(def);
	}// GEN-LAST:event_sendButtonActionPerformed

	/**
	 * A double click rebuilds the form with empty values, discarding anything typed after the
	 * first click selected the row. A command with no parameters is sent at once.
	 */
	private void commandListMouseClicked(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_commandListMouseClicked
		if (evt.getClickCount() == 2) {
			CommandDef def = commandList.getSelectedValue();
			if (def == null) return;
			fillParamsPanel(def, new Object[def.paramCount()]);
			if (def.paramCount() == 0) {
				sendCommand(def);
			}
		}
	}// GEN-LAST:event_commandListMouseClicked

	private void cmdHistoryComboItemStateChanged(java.awt.event.ItemEvent evt) {// GEN-FIRST:event_cmdHistoryComboItemStateChanged
		// Ignores changes made by the panel itself and deselect events, so only a user picking an
		// entry restores that entry's definition and values into the form.
		if (!fromComboEvent) return;
		if (evt.getStateChange() == java.awt.event.ItemEvent.SELECTED) {
			SentCommand sent = (SentCommand)cmdHistoryCombo.getSelectedItem();
			fillParamsPanel(sent.def, sent.pars);
		}
	}// GEN-LAST:event_cmdHistoryComboItemStateChanged

	private void commandListValueChanged(javax.swing.event.ListSelectionEvent evt) {//GEN-FIRST:event_commandListValueChanged
		// Skips the intermediate events fired while the selection is still being dragged, so the
		// form is rebuilt only once the selection settles.
		if (evt.getValueIsAdjusting()) return;
		CommandDef def = commandList.getSelectedValue();
		if (def != null) {
			fillParamsPanel(def, new Object[def.paramCount()]);
		}
	}//GEN-LAST:event_commandListValueChanged

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JComboBox<SentCommand> cmdHistoryCombo;
	private javax.swing.JList<CommandDef> commandList;
	private javax.swing.JScrollPane commandListScroll;
	private javax.swing.JSplitPane horizSplit;
	private javax.swing.JPanel leftPanel;
	private javax.swing.JPanel paramsPanel;
	private javax.swing.JScrollPane paramsPanelScroll;
	private javax.swing.JTextArea resultArea;
	private javax.swing.JScrollPane resultAreaScroll;
	private javax.swing.JLabel selectedCmdLabel;
	private javax.swing.JButton sendButton;
	private javax.swing.JSplitPane vertSplit;
	// End of variables declaration//GEN-END:variables
}
