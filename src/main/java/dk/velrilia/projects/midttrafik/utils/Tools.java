package dk.velrilia.projects.midttrafik.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Class used for generally helpful tools wrapping around often used code
 * 
 */
public class Tools
{

	public static float dipToPx(Context context, float dip)
	{
		DisplayMetrics displayMetrics = context.getResources()
				.getDisplayMetrics();
		// Multiplies by density; for example, 10 at density 2 gives 20.
		float px = dip * displayMetrics.density;
		return px;
	}

	public static float pxToDip(Context context, float px)
	{
		DisplayMetrics displayMetrics = context.getResources()
				.getDisplayMetrics();
		// Divides by density; for example, 10 at density 2 gives 5.
		float dip = px / displayMetrics.density;
		return dip;
	}

	/**
	 * A Handler built without a Looper binds to the looper of the thread that creates it. Being
	 * static, that is the thread that first initializes Tools, and that thread needs a looper or
	 * creation throws.
	 */
	static Handler methodHandler = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			// nothing to run if the method lookup failed
			if (msg.obj == null)
			{
				return;
			}
			// msg.obj holds the target at index 0 and the method at index 1.
			final Object[] objects = (Object[]) msg.obj;
			final Method method = (Method) objects[1];
			final Object reciever = objects[0];
			// Invocation failures are printed and swallowed, so the caller never learns the call
			// failed.
			try
			{
				method.invoke(reciever);
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
			catch (InvocationTargetException e)
			{
				e.printStackTrace();
			}
		}
	};
	
	
	/**
	 * Runs a particular public no-argument method on the target with a specific
	 * delay, like Handler.postDelayed.
	 * 
	 * @param target
	 * @param methodString
	 * @param delay
	 */
	public static void runMethodWithDelay(Object target, String methodString,long delay){
		Message msg = methodHandler.obtainMessage();
		try
		{
			// getMethod finds only public methods, inherited ones included, and the null parameter
			// list means no arguments. If the lookup fails, msg.obj stays null and the message is
			// still sent, so the handler just returns.
			Method method = target.getClass().getMethod(methodString, (Class<?>[])null);
			msg.obj = new Object[]{target,method};
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		}
		methodHandler.sendMessageDelayed(msg, delay);
	}
}
