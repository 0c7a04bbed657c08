/*
 * Sits between the GUI and an AbstractModel. It builds an ItemTree from every leaf of every
 * component tree the model returns, and forwards selection changes, commit and cancel to the
 * model.
 */
package com.st.microxplorer.plugins.thirdparty.gui.controller;

import com.st.microxplorer.plugins.thirdparty.model.AbstractModel;
import com.st.microxplorer.plugins.thirdparty.model.ModelComponent;
import com.st.microxplorer.plugins.thirdparty.model.tree.ComponentTree;

public class DefaultController {

  protected AbstractModel model;

  public DefaultController(AbstractModel model) {
    this.model = model;
  }

  public ItemTree getItemTree() {
    // A new tree is built on each call, so it reflects the model at call time and earlier trees
    // are not updated.
    ItemTree piTree = new ItemTree();
    for (ComponentTree tree : model.getComponents()) {
      for (ModelComponent component : tree.getLeaves()) {
        piTree.addComponent(component);
      }
    }
    return piTree;
  }

  public void changeComponentState(Long id, boolean selected) {
    model.changeComponentState(id, selected);
  }

  public void commitSelection() {
    model.commitSelection();
  }

  public void cancelSelection() {
    model.cancelSelection();
  }

}
