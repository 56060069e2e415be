// Stand-in for the background task type of the desktop application framework org.dranovex.asaf,
// the host program of WebServicePortAction (not part of this project). It is only a return type
// there.
package org.dranovex.asaf.task;

import javax.swing.SwingWorker;

/**
 * Background work started by an AppAction: T is the result type, V the type of interim results.
 */
public abstract class Task<T, V> extends SwingWorker<T, V> {
}
