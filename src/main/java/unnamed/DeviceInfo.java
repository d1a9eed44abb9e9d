/*
 * Collects, once per process, the device IDs, SIM-ready flags and SIM operator names for up to two
 * SIM slots and caches them in a static instance. getInstance first fills each value from the
 * public TelephonyManager calls. It then tries per-slot methods found by reflection, first the
 * Gemini-named variants and then same-named overloads that take a slot index. The three invoke
 * helpers share one lookup pattern and differ only in how they turn the returned object into a
 * result, while getKeyPart supplies one part of the licence key that IabHelper builds.
 */
package unnamed;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

/**
 * Device information singleton class.
 */
public final class DeviceInfo
{
	/**
	 * Set by the first getInstance call; while it is non-null, later calls return it unchanged and
	 * ignore their context, so the values are not re-read.
	 */
	public static DeviceInfo instance;
	public String deviceId;
	/**
	 * Only the first-slot fields get a value from the public API; second-slot fields stay null or
	 * false unless a reflected variant succeeds.
	 */
	public String deviceId2;
	public boolean simReady;
	public boolean simReady2;
	public String operatorName;
	public String operatorName2;


	public static DeviceInfo getInstance(Context context)
	{
		if (instance == null) {
			instance = new DeviceInfo();
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

			instance.deviceId = tm.getDeviceId();
			instance.deviceId2 = null;
			// If the slot 0 call succeeds but the slot 1 call throws, deviceId already holds the
			// Gemini slot 0 value before the fallback pair runs; if the fallback also throws,
			// whatever the last successful call stored remains.
			try {
				instance.deviceId = invokeStringMethod(context, "getDeviceIdGemini", 0);
				instance.deviceId2 = invokeStringMethod(context, "getDeviceIdGemini", 1);
			} catch (ReflectionException e1) {
				try {
					instance.deviceId = invokeStringMethod(context, "getDeviceId", 0);
					instance.deviceId2 = invokeStringMethod(context, "getDeviceId", 1);
				} catch (ReflectionException e2) {

				}
			}

			instance.simReady = tm.getSimState() == TelephonyManager.SIM_STATE_READY;
			instance.simReady2 = false;
			try {
				instance.simReady = invokeBooleanMethod(context, "getSimStateGemini", 0);
				instance.simReady2 = invokeBooleanMethod(context, "getSimStateGemini", 1);
			} catch (ReflectionException e1) {
				e1.printStackTrace();
				try {
					instance.simReady = invokeBooleanMethod(context, "getSimState", 0);
					instance.simReady2 = invokeBooleanMethod(context, "getSimState", 1);
				} catch (ReflectionException e2) {
					e2.printStackTrace();
				}
			}

			instance.operatorName = tm.getSimOperatorName();
			instance.operatorName2 = null;
			try {
				// The OrEmpty variant is used here, so a slot whose method returns null gets an
				// empty name rather than null.
				instance.operatorName = invokeStringMethodOrEmpty(context, "getSimOperatorNameGemini", 0);
				instance.operatorName2 = invokeStringMethodOrEmpty(context, "getSimOperatorNameGemini", 1);
			} catch (ReflectionException e1) {
				e1.printStackTrace();
				try {
					instance.operatorName = invokeStringMethodOrEmpty(context, "getSimOperatorName", 0);
					instance.operatorName2 = invokeStringMethodOrEmpty(context, "getSimOperatorName", 1);
				} catch (ReflectionException e2) {
					e2.printStackTrace();
				}
			}

		}



		return instance;
	}


	private static String invokeStringMethod(Context context, String methodName, int simSlot) throws ReflectionException
	{
		Object simID = null;
		TelephonyManager telephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

		try {
			// Resolves the runtime class of the telephony service, which may be a device subclass;
			// getMethod finds only public methods, including inherited ones, that take a single
			// int parameter.
			Class<?> c = Class.forName(telephony.getClass().getName());
			Method m = c.getMethod(methodName, int.class);
			simID = m.invoke(telephony, simSlot);
		} catch (Exception e) {
			e.printStackTrace();
			// Any lookup, access or invocation failure becomes a ReflectionException, which
			// getInstance uses to move on to the next method name.
			throw new ReflectionException(methodName);
		}

		if (simID != null) {
			return simID.toString();
		}

		return null;
	}



	private static String invokeStringMethodOrEmpty(Context context, String methodName, int simSlot) throws ReflectionException
	{
		Object simID = null;
		TelephonyManager telephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

		try {
			Class<?> c = Class.forName(telephony.getClass().getName());
			Method m = c.getMethod(methodName, int.class);
			simID = m.invoke(telephony, simSlot);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ReflectionException(methodName);
		}

		if (simID != null) {
			return simID.toString();
		}

		return "";
	}


	private static boolean invokeBooleanMethod(Context context, String methodName, int simSlot) throws ReflectionException
	{
		Object simID = null;
		TelephonyManager telephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

		try {
			Class<?> c = Class.forName(telephony.getClass().getName());
			Method m = c.getMethod(methodName, int.class);
			simID = m.invoke(telephony, simSlot);
			// a state value that cannot be parsed is reported as a reflection failure as well
			if (simID != null) {
				// The returned state is parsed from its string form and compared with
				// SIM_STATE_READY; a null return falls through to false.
				return Integer.parseInt(simID.toString()) == TelephonyManager.SIM_STATE_READY;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ReflectionException(methodName);
		}

		return false;
	}


	public static String getKeyPart()
	{
		// Placeholder for the first part of the licence public key; every byte is stored one higher
		final byte[] encryptedKey = {81, 77, 66, 68, 70, 73, 80, 77, 69, 70, 83};
		// IabHelper's constructor concatenates this part with two others; the String is built with
		// the platform default charset.
		return new String(decryptString(encryptedKey));
	}


	private static byte[] decryptString(byte[] encrypted)
	{
		byte[] result = new byte[encrypted.length];
		for (int i = 0, j = 0; i < encrypted.length; ++j, ++i) {
			// Byte arithmetic wraps, so a stored 0 would become -1; i and j always advance
			// together, so the output has the same length as the input.
			result[j] = (byte)(encrypted[i] - 1);
		}
		return result;
	}


}
