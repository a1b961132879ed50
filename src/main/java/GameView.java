/**
 * Methods a game screen supplies: start, update, paint onto a Drawer, release images.
 */
public interface GameView
{
	void start();

	void update();

	void paint(Drawer drawer);

	void releaseImages();
}
