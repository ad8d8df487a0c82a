package galnevia;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The undo and redo history of one window. A new command empties the redo history.
 */
public class CommandStack {
	Deque<Command> undo_stack = new ArrayDeque<Command>();
	Deque<Command> redo_stack = new ArrayDeque<Command>();

	public CommandStack(SpectrumMVC mvc) {
	}

	public synchronized void addNewCommand(Command c) {
		undo_stack.push(c);
		redo_stack.clear();
	}

	public void undoCommand() {
		Command c;
		synchronized (this) {
			if (undo_stack.isEmpty()) return;
			c = undo_stack.pop();
			redo_stack.push(c);
		}
		c.undo();
	}

	public void redoCommand() {
		Command c;
		synchronized (this) {
			if (redo_stack.isEmpty()) return;
			c = redo_stack.pop();
			undo_stack.push(c);
		}
		c.redo();
	}
}
