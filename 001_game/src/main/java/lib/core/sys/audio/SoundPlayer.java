/*
 * Plays one sound at a time, fetched by name from the pack that setTrack last named. play always
 * closes the previous player before it builds a new one from the entry's bytes. If a follow-up
 * track is pending, a listener chains it when the first ends. The loop count comes from the
 * caller, or from the track's default when the caller passes 0. Every control call checks for a
 * null player, since a missing entry or a failed start leaves none.
 */
package lib.core.sys.audio;

import app.ui.RenderUtil;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the tracks of a pack, one at a time: music (.mid) or sound effects (.wav).
 */
public class SoundPlayer
{
  private final boolean music;

  private String pack;

  private String[] names;

  private int[] loops;

  private int volume = 100;

  private Player player;

  private String current;

  private String next;

  private int nextTimes;

  public SoundPlayer(boolean music)
  {
    this.music = music;
  }

  // the tracks that play may name, each with its default loop count
  public void setTrack(String pack, String[] names, int[] loops)
  {
    // Stops the old track first, because its loop default may come from arrays that are about to
    // be replaced.
    stop();
    this.pack = pack;
    this.names = names;
    this.loops = loops;
  }

  public void setVolume(int volume)
  {
    this.volume = volume;
    if (player != null)
    {
      VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
      if (control != null)
        control.setLevel(volume);
    }
  }

  // times -1 loops without end
  public void play(String name, int times)
  {
    stop();
    current = name;
    // A missing pack or entry leaves player null, but current still holds the name.
    byte[] data = pack == null ? null : RenderUtil.openPack(pack, false).readEntry(name);
    if (data == null)
      return;
    try
    {
      // The content type is chosen only by the extension: ".wav" gives wave audio, and any other
      // name is treated as MIDI.
      player = Manager.createPlayer(new ByteArrayInputStream(data), name.endsWith(".wav") ? "audio/x-wav" : "audio/midi");
      player.realize();
      // Passing 0 takes the default from setTrack. For example, names {"a.mid"} with loops {-1}
      // makes play("a.mid", 0) loop without end.
      player.setLoopCount(times == 0 ? loopsOf(name) : times);
      // The listener is attached only if a follow-up was set before this call, so playPair must
      // set next before it plays.
      if (next != null)
        player.addPlayerListener(new javax.microedition.media.PlayerListener()
        {
          public void playerUpdate(Player p, String event, Object data)
          {
            if (event == END_OF_MEDIA && next != null)
            {
              String name = next;
              // Clears next before playing it, so the second track sees no follow-up and adds no
              // listener.
              next = null;
              play(name, nextTimes);
            }
          }
        });
      // Runs after realize so that a VolumeControl can be obtained.
      setVolume(volume);
      player.start();
    }
    catch (Exception e)
    {
      player = null;
    }
  }

  // first once, then second repeated
  public void playPair(String first, String second, int repeat)
  {
    // Must come before play, which reads next when it decides whether to chain.
    next = second;
    nextTimes = repeat;
    play(first, 1);
  }

  private int loopsOf(String name)
  {
    // Returns the loop count of the first name that matches, or 1 when no track list is set or the
    // name is absent.
    for (int i = 0; names != null && i < names.length; i++)
      if (names[i].equals(name))
        return loops[i];
    return 1;
  }

  public void stop()
  {
    if (player != null)
    {
      try
      {
        // Any exception from stop is swallowed, so close still runs and the player is dropped.
        player.stop();
      }
      catch (Exception e)
      {
      }
      player.close();
      player = null;
    }
  }

  /**
   * Unlike stop, the player is kept open, so it can be started again.
   */
  public void pause()
  {
    if (player != null)
    {
      try
      {
        player.stop();
      }
      catch (Exception e)
      {
      }
    }
  }

  public boolean isPlaying()
  {
    return player != null && player.getState() == Player.STARTED;
  }

  public void setLoop(int count)
  {
    // Loop count changes only while the player is not started, because JSR-135 rejects
    // setLoopCount on a started player.
    if (player != null && player.getState() != Player.STARTED)
      player.setLoopCount(count);
  }

  public String currentName()
  {
    return current;
  }
}
