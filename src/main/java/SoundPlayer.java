/*
 * Holds up to 24 media players, one per sound slot, built from resource names HelpCanvas supplies,
 * and plays one at a time. A caller sets index and runs the object; run replaces the current sound
 * unless its stored flag value outranks the request. As every player's listener, playerUpdate
 * clears the playing state once the current player stops or ends, so playingIndex and pendingIndex
 * are shared between these paths.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class SoundPlayer
    implements Runnable, PlayerListener
{
    // ----------------------------------------------------------------
    Player[] players = new Player[ 24];
    /**
     * Per slot, whether run starts it looping without end.
     */
    boolean[] looped = new boolean[24];
    int playingIndex = -1;
    /**
     * Flag value of the sound now playing, -1 when none; run compares requests against it.
     */
    int pendingIndex = -1;
    int index;
    // ----------------------------------------------------------------

    // ----------------------------------------------------------------
    final boolean load(int slot)
    {
        String name = HelpCanvas.instance.getResourceName(slot);
        InputStream inputstream = null;
        try
            {
            String mime = null;
            // The extension picks the MIME type; any other name returns false and leaves the slot
            // empty.
            if(name.endsWith(".wav"))
                    mime = "audio/x-wav";
                else if(name.endsWith(".amr"))
                    mime = "audio/amr";
                else if(name.endsWith(".mid"))
                    mime = "audio/midi";
            if(mime == null)
					return false;
            inputstream = getClass().getResourceAsStream(name);
            players[slot] = Manager.createPlayer(inputstream, mime);
            players[slot].addPlayerListener(this);
            // A realized player is prefetched and started later by run.
            players[slot].realize();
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
    public final void release(int slot)
    {
        if(players[slot] == null)
            return;
        try
            {
            // Both markers clear whichever slot is released; stop and deallocate keep the player
            // in its slot for reuse.
            playingIndex = -1;
            pendingIndex = -1;
            players[slot].stop();
            players[slot].deallocate();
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
    public final void playerUpdate(Player player, String event, Object eventData)
    {
        // Event names are the PlayerListener constant strings, so reference comparison matches
        // them.
        if(event != "stopped" && event != "endOfMedia")
			return;
		if(event == "endOfMedia")
            {
            // A looping player's end of media is ignored so it keeps running.
            for(int i = 0; i < 24; i++)
			if(players[i] != null && players[i] == player && looped[i])
					return;

        }
		int playing = playingIndex;
		if(playing != -1)
            player.deallocate();
		// State clears only when the stopped player is the current one.
		if(playing >= 0 && players[playing] == player)
            {
            pendingIndex = -1;
            playingIndex = -1;
        }
    }

    // ----------------------------------------------------------------
    public final void run()
    {
        int slot = index;
        boolean loop = looped[index];

        // Skips when the current sound's stored value exceeds this slot's flag value, plus one
        // when getUpdateFlag is true, or when the slot already plays; stored 2 against flag 1 with
        // the update flag set passes, since 2 > 2 is false.
        if(pendingIndex > HelpCanvas.instance.getResourceFlags(slot) + (HelpCanvas.instance.getUpdateFlag() ? 1 : 0) || playingIndex == slot)
            return;
        if(playingIndex >= 0)
            release(playingIndex);
        try
            {
            if(players[slot] == null)
                return;
            playingIndex = slot;
            pendingIndex = HelpCanvas.instance.getResourceFlags(slot);
            players[slot].prefetch();
            // A loop count of -1 repeats indefinitely; 1 plays once.
            players[slot].setLoopCount(loop ? -1 : 1);
            players[slot].start();
            }
        catch (Exception e)
			{
			// A failure leaves nothing marked as playing.
			playingIndex = -1;
			pendingIndex = -1;
			}
    }

    // ----------------------------------------------------------------
}
