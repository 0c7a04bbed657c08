package com.st.microxplorer.plugins.thirdparty.gui.view;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog.ModalityType;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Modal dialog around the ThirdPartyUI with OK and Cancel. OK sends the pending changes to the MCU,
 * Cancel and closing the window undo every change made since the dialog opened. It is built
 * once and shown again on every opening.
 */
public class ThirdPartyDialog {

    private static final Logger LOGGER = LogManager.getLogger(ThirdPartyDialog.class);

    private final JDialog dialog;
    private final ThirdPartyUI ui;

    /**
     * @param owner the host main frame (or any component inside it), may be null
     * @param ui the content of the dialog
     */
    public ThirdPartyDialog(final Component owner, final ThirdPartyUI ui) {
        this.ui = ui;
        // The owner may be a window itself, a component inside one, or null, which gives a dialog
        // without an owner window.
        final Window window = owner instanceof Window ? (Window) owner
                : owner == null ? null : SwingUtilities.getWindowAncestor(owner);
        dialog = new JDialog(window, "Software Packs Component Selector", ModalityType.APPLICATION_MODAL);
        // Closing from the window frame then goes through close(false) and undoes the changes just
        // as Cancel does.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(final WindowEvent e) {
                close(false);
            }
        });

        final JButton okButton = new JButton("OK");
        okButton.addActionListener(e -> close(true));
        final JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> close(false));
        final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);

        final JPanel content = new JPanel(new BorderLayout());
        content.add(ui, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        dialog.setContentPane(content);
        dialog.setPreferredSize(new Dimension(1100, 700));
        dialog.pack();
        dialog.setLocationRelativeTo(window);
    }

    /**
     * Shows the dialog with the current model and blocks until the user closes it.
     */
    public void show() {
        // The reload must run on the event dispatch thread, and invokeAndWait throws when called
        // from that thread, so that case calls it directly.
        if (SwingUtilities.isEventDispatchThread()) {
            ui.reload();
        } else {
            try {
                SwingUtilities.invokeAndWait(ui::reload);
            } catch (InterruptedException | InvocationTargetException e) {
                // On failure the dialog still opens, with the content of the previous reload.
                LOGGER.error("Cannot refresh the dialog: " + e.getMessage());
            }
        }
        // The dialog is application modal, so this blocks until close() hides it.
        dialog.setVisible(true);
    }

    private void close(final boolean onOk) {
        LOGGER.debug("Dialog closed, OK=" + onOk);
        if (onOk) {
            ui.ok();
        } else {
            ui.cancel();
        }
        // Hidden rather than disposed so that show() can open the same dialog again.
        dialog.setVisible(false);
    }
}
