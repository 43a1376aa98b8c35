package trial;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/*
 * Runs the game in MicroEmulator's Headless, loaded by the emulator's MIDlet class loader as
 * the phone loads it, and plays it with keys. The game's classes live in that loader, so the
 * tests reach them by name.
 */
public class Phone
{
	/**
	 * Digit keys send their character codes, so '2' is 50. -6 and -7 are the soft keys.
	 */
	public static final int KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56;
	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/**
	 * Headless.main is called once per test run, and later starts reuse that emulator.
	 */
	private static boolean started;

	/*
	 * starts the game, with the emulator's own arguments in front of the MIDlet, and waits for
	 * its first screen; a second test in the same run starts it again in the same emulator
	 */
	public static void start(String... emulatorArgs) throws Exception
	{
		if (started) {
			restart();
		} else {
			List<String> args = new ArrayList<String>(Arrays.asList(emulatorArgs));
			args.add("trial.Trial");
			Headless.main(args.toArray(new String[0]));
			started = true;
		}
		waitFor("the game's first screen", 5000, () -> screen() != null);
	}

	/*
	 * ends the game and starts it again, the settings kept
	 */
	public static void restart() throws Exception
	{
		// field reads Common's instance even when that field is not public.
		Object common = field(Common.class, null, "instance");
		((Common)common).initMIDlet(true);
	}

	public static Object midlet()
	{
		return MIDletBridge.getMIDletAccess().midlet;
	}

	public static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static Object screen()
	{
		return display().getCurrent();
	}

	public static String screenName()
	{
		Object screen = screen();
		return screen == null ? null : screen.getClass().getSimpleName();
	}

	public static void press(int key) throws InterruptedException
	{
		hold(key);
		release(key);
	}

	public static void hold(int key) throws InterruptedException
	{
		display().keyPressed(key);
		// The pauses give the game time to see each event, so a press takes at least 250 ms.
		Thread.sleep(100);
	}

	public static void release(int key) throws InterruptedException
	{
		display().keyReleased(key);
		Thread.sleep(150);
	}

	/*
	 * the menu, once it has slid in
	 */
	public static Object menu() throws Exception
	{
		return menuIn(5);
	}

	/*
	 * the menu's canvas once it shows the mode: 5 the menu, 9 the win screen, 10 the lose screen
	 */
	public static Object menuIn(final int mode) throws Exception
	{
		// The screen is matched by its simple name because its class lives in the game's loader,
		// not the test's.
		waitFor("the menu's mode " + mode, 15000, () -> "MenuCanvas".equals(screenName()) && getInt(screen(), "myMode") == mode);
		return screen();
	}

	/*
	 * moves the menu's highlight down to the item and chooses it
	 */
	public static void choose(int item) throws Exception
	{
		Object menu = menu();
		while (getInt(menu, "menuIndex") != item)
			press(KEY_8);
		press(KEY_5);
	}

	/*
	 * the level screen, once it has faded in and plays
	 */
	public static Object playing() throws Exception
	{
		waitFor("a level to play", 15000, () -> "LevelScreen".equals(screenName()) && getInt(screen(), "state") == 1);
		return screen();
	}

	/*
	 * holds 2 until the level is complete, then lets go
	 */
	public static void rideToTheEnd(final Object level) throws Exception
	{
		hold(KEY_2);
		waitFor("the end of the level", 15000, () -> getInt(level, "state") == 4);
		release(KEY_2);
	}

	/*
	 * takes the hump fast and, once the truck is off it (it touches the hump again just after
	 * the jump starts), holds 4 in the air, turning the truck over
	 */
	public static void crash(final Object level) throws Exception
	{
		final Object truck = get(level, "truck");
		hold(KEY_2);
		waitFor("a jump", 10000, () -> ((Long)get(level, "verticalVelocity")) < 0);
		waitFor("the touch", 1000, () -> !(Boolean)get(level, "airborneFlag"));
		waitFor("the flight", 1000, () -> (Boolean)get(level, "airborneFlag"));
		// There is no pause here, so 4 goes down at once while the truck is still in the air.
		display().keyReleased(KEY_2);
		hold(KEY_4);
		waitFor("a crash", 5000, () -> ((Long)get(truck, "crashTime")) != 0);
		release(KEY_4);
	}

	/*
	 * waits until the check holds, failing with what was awaited when it does not in time
	 */
	public static void waitFor(String what, long millis, Callable<Boolean> check) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (!check.call()) {
			// The check always runs at least once, even with no time given. fail throws, which
			// ends the loop.
			if (System.currentTimeMillis() > end)
				fail("waited " + millis + " ms for " + what);
			Thread.sleep(20);
		}
	}

	/*
	 * the named field of a game object, private ones too
	 */
	public static Object get(Object target, String name) throws Exception
	{
		return field(target.getClass(), target, name);
	}

	public static int getInt(Object target, String name) throws Exception
	{
		// This accepts any boxed number; a long is cut to its low 32 bits.
		return ((Number)get(target, name)).intValue();
	}

	public static void set(Object target, String name, Object value) throws Exception
	{
		declared(target.getClass(), name).set(target, value);
	}

	/*
	 * calls the named method of a game object, or of a game class when the target is a class
	 */
	public static Object call(Object target, String name, Object... args) throws Exception
	{
		Class<?> type = target instanceof Class ? (Class<?>)target : target.getClass();
		// The first method with the right name and argument count wins. Argument types are not
		// compared, so overloads with the same count are ambiguous.
		for (; type != null; type = type.getSuperclass())
			for (Method method : type.getDeclaredMethods())
				if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
					method.setAccessible(true);
					// A class target means a static method, which is invoked with no receiver.
					return method.invoke(target instanceof Class ? null : target, args);
				}
		throw new NoSuchMethodException(name);
	}

	/*
	 * a class of the running game, from its MIDlet class loader
	 */
	public static Class<?> gameClass(String name) throws Exception
	{
		// The test's own loader would give different classes, each with its own statics.
		return midlet().getClass().getClassLoader().loadClass(name);
	}

	/*
	 * the game's asset singleton
	 */
	public static Object assets() throws Exception
	{
		return call(gameClass("trial.screens.GameAssets"), "getInstance");
	}

	private static Object field(Class<?> type, Object target, String name) throws Exception
	{
		return declared(type, name).get(target);
	}

	private static Field declared(Class<?> type, String name) throws Exception
	{
		// getDeclaredField sees only a class's own fields, so the superclasses are searched too.
		for (; type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) { }
		}
		throw new NoSuchFieldException(name);
	}
}
