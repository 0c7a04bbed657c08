package com.st.microxplorer.plugins.thirdparty.gui.view;

import com.st.microxplorer.plugins.thirdparty.gui.controller.PackItem;
import com.st.microxplorer.plugins.thirdparty.gui.view.treetablenodes.PackNode;

import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows one pack version, coloured by its pack status as in the pack tooltip: orange for an
 * unknown pack, blue when a download is required, red when the pack has errors. The tooltip is the
 * pack tooltip.
 */
public class PackVersionEntry extends JPanel {

    private static final Color DOWNLOAD_COLOR = new Color(0x39, 0xA9, 0xDC);

    /**
     * @param pack the pack version to show
     */
    public PackVersionEntry(final PackItem pack) {
        // No gaps around the label, so the entry is only as large as its text.
        super(new FlowLayout(FlowLayout.LEFT, 0, 0));
        final JLabel label = new JLabel(pack.toString());
        switch (pack.getPackStatus()) {
            case DOES_NOT_EXIST:
                label.setForeground(Color.ORANGE);
                break;
            case MUST_BE_DOWNLOADED:
            // Both states need a download before use, so they share the download colour.
            case NOT_DOWNLOADED:
                label.setForeground(DOWNLOAD_COLOR);
                break;
            case DOWNLOADED_WITH_ERRORS:
                label.setForeground(Color.RED);
                break;
            // Any other status keeps the label's default foreground.
            default:
                break;
        }
        add(label);
        setToolTipText(PackNode.getTooltip(pack));
    }
}
