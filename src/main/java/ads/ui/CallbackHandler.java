/*
 * Thin Handler subclass whose constructors pass a Looper, and optionally a Callback, straight to
 * Handler.
 */
package ads.ui;

import android.os.Handler;
import android.os.Looper;

public class CallbackHandler extends Handler
{
	public CallbackHandler(Looper mainLooper)
	{
		super(mainLooper);
	}
	
	public CallbackHandler(Looper looper, Callback callback)
	{
		super(looper, callback);
	}
}
