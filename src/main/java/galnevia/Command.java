package galnevia;

/**
 * An action that CommandStack can undo and redo.
 */
public interface Command {
	public void undo();
	public void redo();
}
