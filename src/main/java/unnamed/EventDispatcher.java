package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class EventDispatcher implements Runnable, CommandListener{
	private CommandListener target;
	
	public Vector queue;
	private Thread worker;
	
	public boolean running = true;
	
	/** Time at which the current event started dispatching, or -1 when idle. */
	public long dispatchStart = -1;
	/**
	 * Not read by this class.
	 */
	public long waitMillis = 1000;
	
	public EventDispatcher(CommandListener target) {
		this.target = target;
		queue = new Vector();
		
		new CacheCleaner(this);
		restartWorker();
	}
	
	public void restartWorker() {
		// A lowered priority makes the old worker leave its loop after its current event, so it
		// will not compete with the new one.
		if (worker != null)
			worker.setPriority(Thread.MIN_PRIORITY);
		
		worker = new Thread(this);
		worker.start();
	}
	
	public void run() {
		CommandBinding bind = null;
		
		while(running) {
			synchronized (queue) {
				
				if (queue.size() == 0) {
					// Stays -1 while idle, so an observer can tell a stuck dispatch from an empty
					// queue.
					dispatchStart = -1;
					
					// Wait up to ten seconds or until notifyAll() is called.
					try {
						// The timeout lets the loop recheck running and its own priority even with
						// no events.
						queue.wait(10*1000);
					} catch (InterruptedException ex) {
						// Do nothing.
					}
				}
				
				if (queue.size() > 0) {
					bind = (CommandBinding)queue.firstElement();
					queue.removeElementAt(0);
				}
			}
			
			if (bind != null && running) {
				dispatchStart = System.currentTimeMillis();
				
				try {
					target.commandAction(bind.command, bind.displayable);
				}
				catch(Throwable ex) {
					// DO NOTHING - swallow the exception. We don't want to stop
					//	processing just because one of the commands threw an error.
				}
				
				bind = null;
			}
			
			// Only a worker at normal priority keeps looping; restartWorker lowers the old one to
			// stop it.
			if (Thread.currentThread().getPriority() != Thread.NORM_PRIORITY)
				break;
			
			dispatchStart = -1;
		}
	}

	// CommandListener Implementation
	public void commandAction(Command c, Displayable d) {
		CommandBinding bind = new CommandBinding(c, d);
		
		synchronized (queue) {
			queue.addElement(bind);
			// Wakes the worker waiting on the queue so the command is dispatched at once.
			queue.notifyAll();
		}
	}
	
}
