package com.st.microxplorer.plugins.thirdparty.gui.view.treetable;

/**
 * Columns of the component tree table, in display order; ITEM is the tree column.
 */
public enum TreeTableColumn {
    /**
     * Reordering these constants reorders the table columns and changes what valueOf(int) returns.
     */
    ITEM("Pack / Component", String.class),
    SELECTION("Selection", Object.class),
    VERSION("Version", Object.class),
    COMPONENT_ID("Id", String.class);

    private final String name;
    private final Class<?> type;

    TreeTableColumn(final String name, final Class<?> type) {
        this.name = name;
        this.type = type;
    }

    /**
     * @return the column at that model index
     */
    public static TreeTableColumn valueOf(final int columnIndex) {
        // The model column index must follow the declaration order; an index outside 0..3 throws
        // ArrayIndexOutOfBoundsException.
        return values()[columnIndex];
    }

    /**
     * @return the column header
     */
    public String getName() {
        return name;
    }

    /**
     * @return the column class; SELECTION and VERSION hold the row's node
     */
    public Class<?> getType() {
        return type;
    }
}
