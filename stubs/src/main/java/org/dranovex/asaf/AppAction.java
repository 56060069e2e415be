// Stand-in for the menu action base class of the desktop application framework org.dranovex.asaf,
// the host program of WebServicePortAction (not part of this project). Only the members called
// are declared.
package org.dranovex.asaf;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.dranovex.asaf.task.Task;

/**
 * A Swing action whose work is done by processAction. A task returned from it is started in the
 * background.
 */
public abstract class AppAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    public abstract Task<?, ?> processAction(ActionEvent event);

    @Override
    public void actionPerformed(ActionEvent event) {
        Task<?, ?> task = processAction(event);
        if (task != null) {
            task.execute();
        }
    }
}
