/*
 * Calls the canvases make on their owner, such as startGame.
 */
package unnamed;

public interface GameHost {
  void loadConfig();

  void startGame();

  void disposeTitle();
}
