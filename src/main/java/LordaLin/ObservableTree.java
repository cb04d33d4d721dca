/*
 * Binds a tree to an optional change listener and gives it string-based editing calls. Change
 * events raised by the base tree pass through notifyChange to the listener, and each public method
 * hands its work to a base method such as resolvePath, movePath or deleteEntry.
 */
package LordaLin;

class ObservableTree extends TreeBase {

    private ChangeListener listener;

    public ObservableTree(Object label, Object object, ChangeListener listener) {
        super(label, object);
        this.listener = listener;
    }

    @Override
    protected void notifyChange(ChangeEvent event) {
        // A null listener is allowed; events are then dropped.
        if (listener != null) listener.onChange(event);
    }

    public void setDisplayName(String name) {
        applyDisplayName(name);
    }

    public void setSelectedItem(String item) {
        // The path is resolved before the selection is cleared, so a path that fails to resolve
        // throws and leaves the old selection in place.
        TreeItem tmp = new TreeItem();
        resolvePath(item, tmp);
        getSelectedItems().clear();
        getSelectedItems().add(tmp);
        applySelectedItem(item);
    }

    public boolean tryPath(String path) {
        TreeItem tmp = new TreeItem();
        boolean success = true;
        // A ProcessException from resolvePath means the path does not resolve; nothing is selected
        // or changed here.
        try {
            resolvePath(path, tmp);
        } catch(ProcessException pex) {
            success = false;
        }
        return success;
    }

    public void removeAllMatching(String nameFilter) {
        int removeCount = 0;
        // Repeats removeMatching and stops only once count(getItems()) reports zero.
        do {
            removeMatching(nameFilter);
            removeCount = count(getItems());
        } while (removeCount > 0);
    }

    public void removeItem(String path) {
        deleteItem(path);
    }

    public void setLabel(String item) {
        setDisplayName(item);
    }

    public void addChild(String path, String name) {
        TextBuilder sb = new TextBuilder();
        sb.setText(path);
        // keep the parent path up to and including the last '/'
        sb.keepRange(0, sb.lastIndexOf('/') + 1);
        sb.append(name);
        movePath(path, sb.getText());
    }

    public void removeEntry(String item) {
        deleteEntry(item);
    }

    public void addEntry(String val, String item) {
        insertEntry(val, item);
    }
}
