/*
 * Holds a NativePlayer so that seekAll can reach its audio codec states.
 */
package media.player;

public final class PlayerRef
{
  public final NativePlayer player;
  public PlayerRef(NativePlayer player)
  {
    this.player = player;
  }
}
