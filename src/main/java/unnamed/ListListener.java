package unnamed;

/**
 * Callbacks from a screen's input field: a key was chosen, or the field was
 * shown or hidden.
 */
public interface ListListener {
	/**
	 * Called with the chosen key; onInputShown and onInputHidden follow the field appearing and
	 * disappearing.
	 */
	public void select(String text);

	public void onInputShown();

	public void onInputHidden();
}
