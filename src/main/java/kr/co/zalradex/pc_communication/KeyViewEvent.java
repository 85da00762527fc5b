/*
 * Callback that receives a key's ID on press and release.
 */
package kr.co.zalradex.pc_communication;

public interface KeyViewEvent {
	public void keyDown(int id);
	public void keyUp(int id);
}
