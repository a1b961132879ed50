import javax.microedition.midlet.MIDlet;

public final class CafeCardsMIDlet extends MIDlet
{
	// resource paths by index, as HelpCanvas reads them (images add ".png", fonts ".hf" and ".png"):
	// 0 loading and menu background, 1 and 2 splash screens, 3 title, 4 buy screen (HelpCanvas);
	// from 5 on for GameSettings: 5-7 fonts, 8 the sound ("/beep" plays as a tone), 9-13 table images
	private static final String[] PATHS = { "/loading", null, null, "/title", null, "/font", "/small", "/menu", "/beep",
			"/cards", "/button", "/faces", "/seat", "/seat_on" };

	protected final void startApp()
	{
		if (HelpCanvas.instance == null)
		{
			HelpCanvas.init(new HelpCanvas(), this).setResourcePaths(PATHS);
			HelpCanvas.setScreen(new GameSettings());
		}
		HelpCanvas.instance.start2();
	}

	protected final void pauseApp()
	{
	}

	protected final void destroyApp(boolean unconditional)
	{
		HelpCanvas.destroy();
	}
}
