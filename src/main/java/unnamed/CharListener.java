package unnamed;

/**
 * Callback that receives one character per call through onKeyChar.
 */
public interface CharListener {
	void onKeyChar(char keyChar);
}
