package app.measurement;

import android.os.BadParcelableException;
import android.os.NetworkOnMainThreadException;
import android.os.RemoteException;
import android.util.Pair;

import com.google.android.gms.internal.measurement.g1_2;
import com.google.android.gms.internal.measurement.k1_2;
import com.google.android.gms.internal.measurement.v0_2;

import events.MeasurementEventListener;

/**
 * Registers measurement event listeners with the underlying measurement client.
 */
public final class EventListenerRelay
{
	public final k1_2 delegate;

	public EventListenerRelay(k1_2 delegate)
	{
		this.delegate = delegate;
	}

	/**
	 * Register an event listener. A listener that is already registered is ignored.
	 *
	 * @param listener
	 *            the listener to register.
	 */
	public final void addListener(Listener listener)
	{
		k1_2 delegate = this.delegate;
		g1_2 wrapper;
		// The duplicate check and the add share one lock on c, so two concurrent calls with equal
		// listeners store only one pair.
		synchronized (delegate.c)
		{
			for (int i = 0; i < delegate.c.size(); i++)
			{
				// Duplicates are found with equals() against the first element of each stored
				// pair.
				if (listener.equals(((Pair) delegate.c.get(i)).first))
				{
					return;
				}
			}
			// The wrapper is created inside the lock but registered outside it, so the remote call
			// never runs while the lock is held.
			wrapper = new g1_2(listener);
			delegate.c.add(new Pair(listener, wrapper));
		}
		// When f is null or the direct call throws one of the listed exceptions, registration goes
		// through b instead; the pair stays recorded either way.
		if (delegate.f != null)
		{
			try
			{
				delegate.f.registerOnMeasurementEventListener(wrapper);
				return;
			} catch (RemoteException | BadParcelableException | IllegalArgumentException | IllegalStateException | NetworkOnMainThreadException | NullPointerException | SecurityException | UnsupportedOperationException e)
			{
				// fall back to the queued registration below
			}
		}
		delegate.b(new v0_2(delegate, wrapper, 1));
	}

	/**
	 * Listener for measurement events.
	 */
	public interface Listener extends MeasurementEventListener
	{}
}
