package com.renronex.googleplayservices;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

public final class AppManager
{
	private final static String LogTag = "AppManager";
	private static Activity activity = null;
	private static View gameView = null; // the UnityPlayer view, located in prepare
	private static int prepareCount = 0; // lets a queued free() tell that prepare() was called after it
	
	private AppManager()
	{}
	
	public static void prepare(final Activity context)
	{
		if (context == null)
			throw new IllegalArgumentException("Context activity missing.");
		
		// A new activity has a new game view, so the cached one is searched for again.
		final boolean reprepare = activity != null && activity != context;
		activity = context;
		prepareCount++;
		
		safeRunOnUiThread("Prepare", new Runnable()
		{
			@Override
			public void run()
			{
				// The game view is searched for once per activity.
				if (reprepare)
					gameView = null;
				if (gameView == null)
				{
					// add a dummy view to reach the main layout, then search it for the game view
					View dummyView = new View(context);
					// addContentView attaches the dummy to the content root, and its parent gives
					// that root without knowing its id. The dummy is removed again straight away.
					context.addContentView(dummyView, new ViewGroup.LayoutParams(0, 0));
					ViewGroup mainLayout = (ViewGroup)dummyView.getParent();
					mainLayout.removeView(dummyView);
					
					int children = mainLayout.getChildCount();
					for(int i = 0; i < children; i++)
					{
						View child = mainLayout.getChildAt(i);
						// The match is by exact class name, so a subclass or a wrapped UnityPlayer
						// is not found.
						if (child.getClass().getName().equals("com.unity3d.player.UnityPlayer"))
						{
							gameView = child;
							break;
						}
					} // check all children to find the game view
					if (gameView == null)
						Log.w(LogTag, "*** Could not locate game view (UnityPlayer not part of main layout) - separate banners will not work, using overlay instead.");
				} // initialize gameView
			}
		});
	}

	public static void free()
	{
		if (activity != null)
		{
			final int freedPrepareCount = prepareCount;
			safeRunOnUiThread("Free", new Runnable()
			{
				@Override
				public void run()
				{
					gameView = null; // reacquire
					// Clearing the activity is posted rather than done directly, so tasks queued
					// before free still run. After it, calls only log an error. An activity set by
					// a prepare() called after free() stays.
					if (prepareCount == freedPrepareCount)
						activity = null;
				}
			});
		}
	}
	
	public static void setImmersiveMode(final boolean state)
	{
		if (activity != null)
			safeRunOnUiThread("ImmersiveMode", new Runnable()
			{
			    @Override
			    public void run()
			    {
			    	try
			    	{
				        // SYSTEM_UI_FLAG_IMMERSIVE_STICKY needs API 19. Fullscreen and hidden
				        // navigation are set in both states, and only the sticky flag is toggled.
				        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				        	gameView.setSystemUiVisibility((state ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : 0) | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			    	}
			    	catch(Exception ignored) // e.g. game view not located
			    	{}
			    }
			});
	}
	
	private static void safeRunOnUiThread(final String taskName, final Runnable task)
	{
		// Runs the task on the UI thread and logs any error it throws.
		
		if (activity == null)
			Log.e(LogTag, "*** " + taskName + " called without prior call to Prepare.");
		else
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try { task.run(); }
					catch(Throwable ex)
					{
						Log.e(LogTag, "*** Fatal error in " + taskName, ex);
					}
				}
			});
	} // safeRunOnUiThread
	
}
