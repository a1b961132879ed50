import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class SoundPlayer
    implements Runnable, PlayerListener
{
    // ----------------------------------------------------------------
    Player[] players = new Player[ 24];
    boolean[] looped = new boolean[24];
    int playingIndex = -1;
    int pendingIndex = -1;
    int index;
    // ----------------------------------------------------------------

    // ----------------------------------------------------------------
    final boolean load(int i)
    {
        String name = HelpCanvas.instance.getResourceName(i);
        InputStream inputstream = null;
        try
            {
            String mime = null;
            if(name.endsWith(".wav"))
                    mime = "audio/x-wav";
                else if(name.endsWith(".amr"))
                    mime = "audio/amr";
                else if(name.endsWith(".mid"))
                    mime = "audio/midi";
            if(mime == null)
					return false;
            inputstream = getClass().getResourceAsStream(name);
            players[i] = Manager.createPlayer(inputstream, mime);
            players[i].addPlayerListener(this);
            players[i].realize();
            }
        catch (Exception exception)
			{
			try
				{ if(inputstream != null) inputstream.close(); }
			catch (Exception e)
				{ }
			return false;
			}
        return true;
    }

    // ----------------------------------------------------------------
    public final void release(int i)
    {
        if(players[i] == null)
            return;
        try
            {
            playingIndex = -1;
            pendingIndex = -1;
            players[i].stop();
            players[i].deallocate();
            }
        catch (Exception exception)
			{ }
    }

    // ----------------------------------------------------------------
    public final void releaseAll()
    {
        for(int i = 0; i < 24; i++)
            release(i);

    }

    // ----------------------------------------------------------------
    public final int getPlayingIndex()
    {
        if(playingIndex >= 0)
			return playingIndex;
		return -1;
    }

    // ----------------------------------------------------------------
    public final void playerUpdate(Player player, String event, Object obj)
    {
        if(event != "stopped" && event != "endOfMedia")
			return;
		if(event == "endOfMedia")
            {
            for(int i = 0; i < 24; i++)
			if(players[i] != null && players[i] == player && looped[i])
					return;

        }
		int playing = playingIndex;
		if(playing != -1)
            player.deallocate();
		if(playing >= 0 && players[playing] == player)
            {
            pendingIndex = -1;
            playingIndex = -1;
        }
    }

    // ----------------------------------------------------------------
    public final void run()
    {
        int i = index;
        boolean flag = looped[index];

        if(pendingIndex > HelpCanvas.instance.getResourceFlags(i) + (HelpCanvas.instance.getUpdateFlag() ? 1 : 0) || playingIndex == i)
            return;
        if(playingIndex >= 0)
            release(playingIndex);
        try
            {
            if(players[i] == null)
                return;
            playingIndex = i;
            pendingIndex = HelpCanvas.instance.getResourceFlags(i);
            players[i].prefetch();
            players[i].setLoopCount(flag ? -1 : 1);
            players[i].start();
            }
        catch (Exception e)
			{
			playingIndex = -1;
			pendingIndex = -1;
			}
    }

    // ----------------------------------------------------------------
}
