package com.st.microxplorer.plugins.thirdparty.gui.view.treetable;

import com.st.microxplorer.plugins.thirdparty.gui.controller.PackItem;

/**
 * Told by the ComponentTreeTableModel of the user's edits in the table.
 */
public interface ComponentTreeTableListener {

    /**
     * A pack row was switched to another version; the new version is already remembered.
     */
    void changePackVersion(PackItem newVersion, PackItem oldVersion);

    /**
     * A component or variant was selected or unselected.
     */
    void changeComponentState(Long id, boolean newState);
}
