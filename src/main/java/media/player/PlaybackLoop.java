/*
 * Turns the player's run state into ticks. The loop only schedules work, while each tick runs on
 * the thread behind the player's handler.
 */
package media.player;

import android.media.MediaCodec;
import android.os.Handler;

import logging.Logger;

public final class PlaybackLoop implements Runnable
{
  public final NativePlayer player;
  public PlaybackLoop(NativePlayer player)
  {
    this.player = player;
  }

  // Posts a tick to the player's handler every 5 ms while its state is 3, until it is released or stopped.
  @Override
  public final void run()
  {
    boolean fail = false;
    while (!this.player.released && !fail)
    {
      try
      {
        if (this.player.stopRequested)
        {
          break;
        }
        else if (this.player.state.get() == 3)
        {
          Handler handler = this.player.handler;
          if (handler != null)
          {
            handler.post(new Runnable()
            {
              @Override
              public final void run()
              {
                // released is checked again because the player can be released after posting and
                // before the task runs.
                if (!player.released) player.tick();
              }
            });
          }
        }
        // The sleep runs on every pass, ticking or not, so stop and release are seen within about
        // 5 ms.
        Thread.sleep(5);
      }
      catch (MediaCodec.CodecException codecError)
      {
        Logger.error("CodecException");
        fail = true;
      }
      catch (InterruptedException ex)
      {
        Logger.error("InterruptedException deetected.");
        fail = true;
      }
    }
  }
}
